/*
 * Crops video frames for one layer on its own looper thread. layerUpdate stores the layer config
 * and target size; outFrame renders each incoming frame through a crop matrix into an offscreen GL
 * buffer and passes that on as a new Frame. The GL buffer and drawer are created in start() and
 * released in end(), so outFrame depends on start() having run. While no layer config is set,
 * frames pass through unchanged.
 */
package miv.astudio.modules.sources;

import miv.astudio.common.L;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.LooperThreadFrame;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class SourceCropThreadThreadFrame extends LooperThreadFrame {

    private static final String TAG = "SourceCropThread";

    private FrameBuffer lastFrameBufferSrc, frameBufferDest;
    /**
     * Written by layerUpdate and read on every frame; it is compared by reference with oldLayerCfg
     * to detect a change.
     */
    private volatile LayerCfg layerCfg = null;
    private GlBaseBuffer glBaseBuffer = null;
    private GlRectDrawer drawerFrame = null;
    private LayerCfg oldLayerCfg = null;
    private float[] transformMatrix;
    private Size layerSize;

    public SourceCropThreadThreadFrame(VideoFrameSink sink){
        super(sink);
        create(TAG, false);
    }

    /** LAYER UPDATE ****************************************************************************************/
    public void layerUpdate(LayerCfg layerCfg, Size layerSize){
        this.layerCfg = layerCfg;
        this.layerSize = layerSize;
    }

    /** START ****************************************************************************************/
    @Override
    public void start() throws Exception {
        glBaseBuffer = GlBaseBuffer.create(TAG, true);
        drawerFrame = new GlRectDrawer();
    }

    /** OUT FRAME ****************************************************************************************/
    @Override
    public void outFrame( Frame frame) throws Exception {

        if(layerCfg == null){
            super.outFrame(frame);
            return;
        }

        FrameBuffer frameBufferSrc = frame.getFrameBuffer();

        if(frameBufferSrc == null){
            L.e(TAG, "frameBufferSrc == null");
            return;
        }
        // Crop size and matrix are recomputed only when a different LayerCfg object or a different
        // source buffer arrives. A config mutated in place keeps the old values.
        if(oldLayerCfg != layerCfg || frameBufferSrc != lastFrameBufferSrc) {
            Size dstSize = SourceViewMath.calcCropSize(layerCfg.getCropCfg(), frameBufferSrc.getWidth(), frameBufferSrc.getHeight(), layerSize.getWidth(), layerSize.getHeight());
            // The aspect ratio uses float division, so a 1280x720 layer gives about 1.778, and a
            // zero height gives infinity rather than an exception.
            transformMatrix = SourceViewMath.getCropMatrix(layerCfg.getCropCfg(), frameBufferSrc.getWidth(), frameBufferSrc.getHeight(), ((float)layerSize.getWidth())/layerSize.getHeight());

            // Resize the FBO if needed.
            glBaseBuffer.start(dstSize.getWidth(), dstSize.getHeight());

            frameBufferDest = glBaseBuffer.getFrameBuffer();
            oldLayerCfg = layerCfg;
            lastFrameBufferSrc = frameBufferSrc;
        }

        glBaseBuffer.bind();
        synchronized (frameBufferSrc) // synchronized few threads work with common sourceBufferFrame
        {
            // A source buffer that is no longer alive drops the frame after binding, without
            // swapping or emitting anything.
            if (!frameBufferSrc.isAlive()){
                return;
            }
            // Draw input texture to |frameBufferDest|.
            drawerFrame.draw(frameBufferSrc, transformMatrix,
                    0, 0, frameBufferDest.getWidth(), frameBufferDest.getHeight());
        }

        glBaseBuffer.swapBuffers();

        ThreadEx.sleep();

        // The same destination buffer object is reused for every frame and linked back to the
        // source it was drawn from.
        frameBufferDest.setSourceBuffer(frameBufferSrc);

        // The emitted frame keeps the timestamp of the incoming one.
        super.outFrame(new Frame(frame.getTimestampNs(), frameBufferDest));
    }

    @Override
    public void end(){
        if(drawerFrame != null)
            drawerFrame.release();
        if(glBaseBuffer != null)
            glBaseBuffer.release();
    }

    /**
     * Schedules close() to run 500 ms later as a delayed task instead of closing at once.
     */
    public void closeWishDelay() {
        ThreadEx.startDelay(TAG, 500L, this::close);
    }
}

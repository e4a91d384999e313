/*
 * Draws frames from a source's SurfaceTexture into an offscreen GlBaseBuffer and passes each one
 * as a Frame to a VideoFrameSink through a LooperThreadFrame. GL work runs on the MessagesHandler
 * thread. START builds the aligner, buffer, drawers and counter, createSurfaceTextureListener
 * starts the buffer and a GlSurfaceTextureHelper whose callback calls update, and ERROR, FATAL or
 * END release them. Public entry points run their work on that thread and wait for it, and they
 * ignore a GlobalSourceI that is no longer the current camera. When real frames stop,
 * requestUpdate and the buffer's update callback resend the last frameBuffer with a fresh
 * timestamp.
 */
package miv.astudio.modules.sources.global;

import android.graphics.Matrix;

import miv.astudio.common.L;
import miv.astudio.common.calls.Call;
import miv.astudio.common.thread.LooperThreadFrame;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.encoders.FpsCounter;
import miv.astudio.core.encoders.FpsLimiter;
import miv.astudio.core.encoders.TimestampAligner;
import miv.astudio.core.gl.GlSurfaceTextureHelper;
import miv.astudio.core.gl.errmsg.GlErrorMsgRender;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.gl.webrtc.RendererCommon;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class GlobalSourceFrameBuffer implements MessagesInterface {
    private static final String TAG = "GlobalSourceFrameBuffer";
    private GlobalSourceI camera;
    private final LooperThreadFrame cameraFrameDistributor;
    private final GlobalSourceService globalSourceService;
    private boolean flipCameraFlag;
    private int orientation;
    /**
     * The matrix actually handed to drawOes. It is the incoming matrix unless a flip or rotation
     * is set, in which case it is a derived copy.
     */
    private float[] transformMatrix;
    /**
     * Compared by reference, so the matrix is rebuilt only when the helper passes a different
     * array object.
     */
    private float[] lastTransformMatrix;
    private GlBaseBuffer glBaseBuffer;
    private final MessagesHandler handler;
    private TimestampAligner timestampAligner;
    private FpsLimiter fpsLimiter;
    private String drawText = null;
    private GlSurfaceTextureHelper glSurfaceTextureHelper;
    private GlErrorMsgRender glErrorMsgRender;
    private GlRectDrawer drawerFrame;
    private FpsCounter fpsCounter;
    /**
     * True while a delayed staleness check is pending, so repeated requestUpdate calls schedule
     * only one check.
     */
    private volatile boolean updateFlag = false;
    private volatile long lastUpdateFrameTick;
    /**
     * Timestamp of the last frame sent. Resends use it so a resent frame is stamped after it.
     */
    private long lastTimestampNs;
    private FrameBuffer frameBuffer;
    private final Call requestUpdateCall = new Call() {
        @Override
        public void back() {
            if (frameBuffer != null) {
                long now = System.nanoTime();
                // If the last sent timestamp is ahead of the clock, step it forward by 30 ms and
                // use that. For example, last 5 000 000 000 with now 4 990 000 000 sends 5 030 000
                // 000.
                if (lastTimestampNs > now)
                    now = (lastTimestampNs += 30000000L);
                cameraFrameDistributor.onFrame(new Frame(now, frameBuffer));
            }
        }
    };

    public GlobalSourceFrameBuffer(VideoFrameSink videoFrameSink, String uuid, GlobalSourceService globalSourceService) {
        this.globalSourceService = globalSourceService;
        this.cameraFrameDistributor = new LooperThreadFrame(videoFrameSink);
        // Starting the tick at construction keeps requestUpdate from resending anything during the
        // first 100 ms.
        this.lastUpdateFrameTick = System.nanoTime();
        this.handler = new MessagesHandler(TAG + uuid, this, true);
        this.cameraFrameDistributor.create(TAG, false);
    }

    /**
     * Aligns the timestamp, drops the frame if the fps limiter says so, draws the texture and any
     * text overlay into glBaseBuffer, swaps, then emits a Frame and records its timing. It needs
     * START to have run and frameBuffer to be set.
     */
    private void update(long timestampNs, int newTextureId, float[] newMinfo) throws Exception {
        long tNs = this.timestampAligner.translateTimestamp(timestampNs);
        if (this.fpsLimiter != null && this.fpsLimiter.skipFrame(tNs))
            return;
        if (newMinfo != null && this.lastTransformMatrix != newMinfo) {
            this.lastTransformMatrix = newMinfo;
            // Flip and rotation pivot on the texture centre. Because of the pre-operations,
            // texture coordinates are shifted by -0.5, rotated by orientation degrees, mirrored on
            // x, shifted back, and only then passed through newMinfo.
            if (!this.flipCameraFlag && this.orientation == 0) {
                this.transformMatrix = newMinfo;
            } else {
                Matrix mMatrix = RendererCommon.convertMatrixToAndroidGraphicsMatrix(newMinfo);
                mMatrix.preTranslate(0.5f, 0.5f);
                if (this.flipCameraFlag)
                    mMatrix.preScale(-1.0f, 1.0f);
                if (this.orientation != 0)
                    mMatrix.preRotate(this.orientation);
                mMatrix.preTranslate(-0.5f, -0.5f);
                this.transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(mMatrix);
            }
        }
        this.glBaseBuffer.bind();
        // A texture id of 0 comes from the text-only path and clears the buffer instead of
        // drawing.
        if (newTextureId != 0)
            this.drawerFrame.drawOes(newTextureId, this.transformMatrix, 0, 0, this.frameBuffer.getWidth(), this.frameBuffer.getHeight());
        else
            this.glBaseBuffer.clear(0);
        if (this.drawText != null)
            this.glErrorMsgRender.draw(this.drawText, this.frameBuffer.getWidth(), this.frameBuffer.getHeight());
        this.glBaseBuffer.swapBuffers();
        // The frame goes out only after swapBuffers, so sinks see the finished image.
        this.cameraFrameDistributor.onFrame(new Frame(tNs, this.frameBuffer));
        this.fpsCounter.addNs(tNs);
        this.lastTimestampNs = tNs;
        // The wall-clock time of this draw lets requestUpdate tell when the source has gone quiet.
        this.lastUpdateFrameTick = System.nanoTime();
    }

    /**
     * Keeps at most one check pending. The check runs 100 ms later on the handler thread and
     * resends the last frame only if no real frame was drawn for over 100 ms. For example, with
     * the last draw at t and 150 ms passed by the check, the frame is resent.
     */
    public synchronized void requestUpdate() {
        if (!this.updateFlag) {
            this.updateFlag = true;
            this.handler.postDelayed(() -> {
                this.updateFlag = false;
                if (this.lastUpdateFrameTick != 0L && System.nanoTime() - this.lastUpdateFrameTick > 100000000L)
                    this.requestUpdateCall.back();
            }, 100L);
        }
    }

    @Override
    public void messages(MessagesHandler handler, String tag, Messages message, Object... args) throws Exception {
        switch (message) {
            case START:
                this.timestampAligner = new TimestampAligner();
                this.glBaseBuffer = GlBaseBuffer.create(TAG, true);
                // Update requests from the buffer are posted to this handler's thread, so the
                // resend runs there alongside the GL work.
                this.glBaseBuffer.setUpdateRequestCallback(() -> handler.getHandler().post(this.requestUpdateCall::back));
                this.glErrorMsgRender = new GlErrorMsgRender();
                this.fpsCounter = new FpsCounter();
                this.drawerFrame = new GlRectDrawer();
                break;
            case SHOW_TEXT_STAMP:
                // Null text removes the overlay without a redraw. Non-null text forces a redraw
                // and first starts a 640×480 buffer if no source has started one.
                if ((this.drawText = (String) args[0]) != null) {
                    if (this.frameBuffer == null) {
                        this.glBaseBuffer.start(640, 480);
                        this.frameBuffer = this.glBaseBuffer.getFrameBuffer();
                    }
                    update(System.nanoTime(), 0, null);
                }
                break;
            case ERROR:
            // Falls through into END after reporting to the service, so an error also tears
            // everything down.
            case FATAL:
                this.globalSourceService.setErrorAndRestart(this.camera, MessagesHandler.getErrorStr(args));
            case END:
                realiseSurfaceTextureListener();
                if (this.glErrorMsgRender != null)
                    this.glErrorMsgRender.close();
                if (this.drawerFrame != null)
                    this.drawerFrame.release();
                this.glBaseBuffer.release();
                this.cameraFrameDistributor.close();
        }
    }

    /**
     * Releasing and nulling the helper makes its later callbacks fail the identity check in the
     * update lambda. Failures here are logged, not thrown.
     */
    private void realiseSurfaceTextureListener() {
        try {
            if (this.glSurfaceTextureHelper != null) {
                this.glSurfaceTextureHelper.release();
                this.glSurfaceTextureHelper = null;
            }
        } catch (Exception ex) {
            L.e(TAG, "realiseSurfaceTextureListener", ex);
        }
    }

    /**
     * Runs at the front of the handler queue and waits. The old helper is dropped first, so the
     * previous source's frames stop reaching update.
     */
    public void setNewCameraI(GlobalSourceI newCamera) {
        ThreadEx.invokeAtFrontUninterruptibly(this.handler.getHandler(), () -> {
            realiseSurfaceTextureListener();
            this.camera = newCamera;
            return null;
        });
    }

    public GlSurfaceTextureHelper createSurfaceTextureListener(final GlobalSourceI requestCamera, final int width, final int height, final int maxFps, final boolean flipCameraFlag, final int orientation) {
        return ThreadEx.<GlSurfaceTextureHelper>invokeAtFrontUninterruptibly(this.handler.getHandler(), () -> {
            // A source that has already been replaced gets null back instead of taking over the
            // buffer.
            if (this.camera != requestCamera)
                return null;
            realiseSurfaceTextureListener();
            try {
                this.flipCameraFlag = flipCameraFlag;
                this.orientation = orientation;
                this.transformMatrix = null;
                // A maxFps of 0 disables limiting.
                if (maxFps != 0) {
                    this.fpsLimiter = new FpsLimiter();
                    this.fpsLimiter.setLimit(maxFps);
                } else {
                    this.fpsLimiter = null;
                }
                // Restarts the buffer at the requested size. Frames sent from now on carry this
                // frameBuffer.
                this.glBaseBuffer.start(width, height);
                this.frameBuffer = this.glBaseBuffer.getFrameBuffer();
                this.glSurfaceTextureHelper = new GlSurfaceTextureHelper(this.handler, width, height, (timestampNs, newTextureId, newMinfo, stH) -> {
                    // Only the helper currently installed may draw, so callbacks from a released
                    // helper are ignored.
                    if (this.glSurfaceTextureHelper == stH)
                        update(timestampNs, newTextureId, newMinfo);
                }, msg -> this.globalSourceService.setErrorAndRestart(requestCamera, msg));

                return this.glSurfaceTextureHelper;
            } catch (RuntimeException ex) {
                L.e(TAG, "create failure", ex);
                return null;
            }
        });
    }

    public void realise(GlobalSourceI requestCamera) {
        ThreadEx.invokeAtFrontUninterruptibly(this.handler.getHandler(), () -> {
            if (this.camera != requestCamera)
                return null;
            realiseSurfaceTextureListener();
            return null;
        });
    }

    public void setMessageText(String drawText) {
        // Sent as a normal message rather than run at the front, so the text change comes after
        // already queued work.
        this.handler.send(TAG, Messages.SHOW_TEXT_STAMP, drawText);
    }

    public long getLastUpdateFrame() {
        // nanoTime of the last real draw, or of construction if no frame has been drawn yet.
        return this.lastUpdateFrameTick;
    }

    public String getInfo() {
        // Copies the fields into locals once because the handler thread writes them. The result
        // looks like "1280×720 " followed by the fps string.
        FrameBuffer sbf = this.frameBuffer;
        FpsCounter fsc = this.fpsCounter;
        return (sbf != null ? sbf.getWidth() + "×" + sbf.getHeight() + " " : "") +
                (fsc != null ? fsc.getFpsStr() : "");
    }

    public void close() {
        this.handler.end(TAG);
    }
}

/*
 * Receives frames for one layer of one scene and delivers them to that scene, optionally passing
 * them through a crop thread and a decor thread first. sendFrame routes a frame to the crop thread
 * when one exists; that thread was created with this item as its sink. onFrame either feeds the
 * decor thread or calls scene.onFrame with the layer id directly. calcRecipientResolution and
 * onFrame create and retire the two helper threads as the layer's crop and decor settings change,
 * and close() stops both.
 */
package miv.astudio.modules.sources;

import miv.astudio.common.Utils;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.decor.DecorLooperThread;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class SourceLayerItem implements VideoFrameSink {

    private final Scene scene;
    private final String key;
    private LayerCfg layerCfg;
    private Size size;
    private double fps;
    private boolean isCropable;
    private FrameBuffer lastFrameBuffer;
    private DecorLooperThread decorThreadLoop;
    private CropCfg lastCropCfg;
    /**
     * Volatile so that sendFrame can read it without the lock; it is created, replaced and cleared
     * only inside synchronized blocks.
     */
    private volatile SourceCropThreadThreadFrame sourceCropThread = null;

    public SourceLayerItem(LayerCfg layerCfg, Scene scene, int recipientWidth, int recipientHeight, double fps, boolean isCropable){
        this.layerCfg = layerCfg;
        this.scene = scene;
        this.fps = fps;
        this.isCropable = isCropable;
        // Joins scene id and layer id with an underscore; for example, scene 2 and layer 5 give
        // 2_5.
        key = scene.getId() + "_" + layerCfg.getId();
        size = calcRecipientResolution(layerCfg, recipientWidth, recipientHeight);
        lastCropCfg = layerCfg.getCropCfg();
    }

    public String getKey(){
        return key;
    }

    /**
     * Besides computing the layer size, this starts or updates the crop thread when the layer has
     * a crop config and the source is cropable. Otherwise it retires any existing crop thread
     * after a delay.
     */
    private Size calcRecipientResolution(LayerCfg layerCfg, int recipientWidth, int recipientHeight) {
        Size newSize = layerCfg.getRectCfg().getSize(recipientWidth, recipientHeight);
        synchronized (this) {
            if (layerCfg.getCropCfg() != null && isCropable) {
                if (sourceCropThread == null)
                    sourceCropThread = new SourceCropThreadThreadFrame(this);
                sourceCropThread.layerUpdate(layerCfg, newSize);
            } else if (sourceCropThread != null) {
                sourceCropThread.closeWishDelay();
                sourceCropThread = null;
            }
        }

        return newSize;
    }

    public boolean isChange(LayerCfg layerCfg, int recipientWidth, int recipientHeight, double fps)
    {
        // The new layer config is stored and the crop thread updated even when nothing else has
        // changed.
        this.layerCfg = layerCfg;
        CropCfg cropCfg = layerCfg.getCropCfg();
        Size recipientSize =  calcRecipientResolution(layerCfg, recipientWidth, recipientHeight);
        // A difference in width, height, fps or crop config counts as a change; crop configs are
        // compared with Utils.equals.
        boolean isChange = size.getWidth() != recipientSize.getWidth() ||
                size.getHeight() != recipientSize.getHeight() ||
                this.fps != fps ||
                !Utils.equals(lastCropCfg, cropCfg);

        if(isChange) {
            lastCropCfg = cropCfg;
            this.fps = fps;
            this.size = recipientSize;
        }
        return isChange;
    }

    public Scene getScene() {
        return scene;
    }

    public Size getSize() {
        return size;
    }

    public int getLayerId(){
        return layerCfg.getId();
    }

    public void sendFrame(Frame frame) {
        // Copying the volatile field keeps a concurrent close from nulling it between the check
        // and the call.
        SourceCropThreadThreadFrame sourceCropThread = this.sourceCropThread;
        if(sourceCropThread == null){
            onFrame(frame);
        }
        else {
            sourceCropThread.onFrame(frame);
        }
    }

    public void updateSourceBuffer() {
        FrameBuffer lastFrameBuffer = this.lastFrameBuffer;
        if(lastFrameBuffer != null){
            // Before the first non-null frame there is no buffer to refresh, but the decor thread
            // is still started if a decor filter now exists.
            lastFrameBuffer.requestUpdate();
        }
        startDecorThreadLoop();
    }

    private void startDecorThreadLoop()
    {
        synchronized (this) {
            if (decorThreadLoop == null && layerCfg.existsDecorFilter()) {
                decorThreadLoop = new DecorLooperThread((Frame frame) -> {
                    scene.onFrame(frame, layerCfg.getId());
                }, layerCfg.getDecorCfg(),null,null);
            }
        }
    }

    @Override
    public void onFrame(Frame frame) {

        // A null frame leaves the remembered buffer unchanged and is still passed on.
        if(frame != null)
            lastFrameBuffer = frame.getFrameBuffer();

        if(layerCfg.existsDecorFilter()) {
            startDecorThreadLoop();
            synchronized (this) {
                if (decorThreadLoop != null)
                    decorThreadLoop.onFrame(frame);
            }
        }
        else {
            synchronized (this) {
                // The decor thread is dropped only when closeWishDelay reports true; otherwise it
                // is kept and tried again on the next frame.
                if (decorThreadLoop != null && decorThreadLoop.closeWishDelay()) {
                    decorThreadLoop = null;
                }
            }
            scene.onFrame(frame, layerCfg.getId());
        }
    }

    /**
     * Closes both helpers immediately under the lock, unlike the delayed close used when cropping
     * is switched off.
     */
    public void close() {
        synchronized (this) {
            if (sourceCropThread != null) {
                sourceCropThread.close();
                sourceCropThread = null;
            }
            if (decorThreadLoop != null) {
                decorThreadLoop.close();
                decorThreadLoop = null;
            }
        }
    }
}

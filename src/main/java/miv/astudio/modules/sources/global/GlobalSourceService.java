/*
 * Shares one video source among any number of scene layers and runs its lifecycle on a single
 * message handler. layerOpen, layerUpdate and layerClose turn into LAYER_UPDATE and LAYER_CLOSE
 * messages. The first layer queues OPEN, which creates the GlobalSourceI implementation and wires
 * it to the frame buffer, menu and stream distributor. Removing the last layer schedules a REALISE
 * that closes the source after a minute unless another layer arrives first.
 * calcBestResolutionAndFrameRate derives fps and size from all registered layers, and a MONITOR
 * tick every 10 s restarts a source whose frames stopped. Fields shared between the handler thread
 * and outside callers are guarded by synchronizing on this instance.
 */
package miv.astudio.modules.sources.global;

import android.graphics.Point;

import java.util.HashMap;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.core.streams.misc.ConfigDataStore;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.SourceLayerI;
import miv.astudio.modules.sources.SourceLayerItem;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.Sources;
import miv.astudio.modules.sources.frame.VideoFrameSink;
import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;
import miv.astudio.ui.utils.ActivityStateListener;

public class GlobalSourceService implements SourceI, SourceLayerI, ActivityStateListener.ActivityStartStop, MessagesInterface {
    private static final String TAG = "GlobalSourceService";
    private SourceParams sourceParams;

    /**
     * The open source instance, or null while closed; setError and setErrorAndRestart compare
     * against it, so reports from an already replaced instance are ignored.
     */
    private volatile GlobalSourceI camera = null;

    /**
     * currentFps and currentSize are the values computed from the layers; setFps and setSize are
     * the values last handed to the source, and -1 or null there marks a change already requested
     * but not yet applied.
     */
    private volatile double currentFps;
    private volatile double setFps;
    private List<Double> frameRateSupportList;
    private List<Size> resolutionsSupportList;
    private volatile Size currentSize;
    private volatile Size setSize;
    /**
     * Registered layers keyed by id; a later LAYER_UPDATE with the same id replaces the earlier
     * entry.
     */
    private final HashMap<String, GlobalSourceSceneLayer> recipientsHash = new HashMap<>();
    private MessagesHandler handler;
    /**
     * Set while a RESIZE_RESOLUTION is queued, so repeated recalculations within the 5 s delay
     * queue only one message.
     */
    private boolean resizeSendFlag;
    /**
     * Last layer description sent, used by layerUpdate to drop consecutive identical updates.
     */
    private GlobalSourceSceneLayer lastGlobalSourceSceneLayer;
    private volatile StreamDistributor streamDistributor = null;
    private volatile ButtonsMenuCtrl buttonsMenuCtrl;

    /**
     * Set while an OPEN is pending, so several LAYER_UPDATE or RESET messages before it runs queue
     * only one OPEN.
     */
    private boolean startLockFlag;
    /**
     * Token for the pending REALISE: holds the nanoTime sent with it, and 0 once cancelled by a
     * new layer or by realise.
     */
    private long realiseTick;
    private volatile GlobalSourceFrameBuffer globalSourceFrameBuffer;

    @Override
    public void init(SourceParams sourceParams) {
        this.sourceParams = sourceParams;
    }

    @Override
    public void messages(MessagesHandler handler, String param, Messages m, Object... args) throws Exception {
        switch (m) {
            case START: {
                VideoFrameSink shareVideoFrameSink = Modules.getModule(Sources.class).getShareVideoFrameSink(sourceParams.getType());
                // First MONITOR tick; each MONITOR reschedules itself, so the watchdog keeps
                // running until the handler ends.
                handler.sendDelayed(TAG, Messages.MONITOR, 10000L);
                A.getActivityStateListener().addActivityListener(this);
                // OPEN, MONITOR and setError use this buffer, so START has to be handled before
                // them.
                globalSourceFrameBuffer = new GlobalSourceFrameBuffer(shareVideoFrameSink, sourceParams.getType(), this);
            }
            break;
            case OPEN: {
                // Cleared here so a later LAYER_UPDATE or RESET can queue another OPEN.
                startLockFlag = false;
                // Closes any previous instance before the new one is created, so two sources never
                // run at once.
                realise();

                globalSourceFrameBuffer.setMessageText(null);
                // Created by reflection, so the implementation class needs an accessible
                // no-argument constructor; any instantiation exception propagates out of messages.
                camera = (GlobalSourceI) sourceParams.getImplClass().newInstance();

                // Runs before init, so currentFps and currentSize already hold at least their
                // defaults of 10 fps and 640x360 when the new source starts.
                calcBestResolutionAndFrameRate();

                globalSourceFrameBuffer.setNewCameraI(camera);
                camera.init(globalSourceFrameBuffer, this, Config.getSourceCfg(sourceParams.getGlobalConfigClass()));
                camera.setStreamDistributor(streamDistributor);

                // refres menu
                synchronized (this) {
                    if (buttonsMenuCtrl != null) {
                        camera.addMenu(buttonsMenuCtrl);
                        buttonsMenuCtrl.rebuildButtons();
                    }
                }
            }
            break;
            case UPDATE_STREAM_DISTRIBUTER: {
                if (camera != null) {
                    camera.setStreamDistributor(streamDistributor);
                }
            }
            break;
            case MONITOR: {
                handler.sendDelayed(TAG, Messages.MONITOR, 10000L);
                if (camera != null) {
                    // Timeout of 25 s in nanoseconds; since the check runs every 10 s, a stall is
                    // noticed 25 to 35 s after the last frame.
                    if (System.nanoTime() - globalSourceFrameBuffer.getLastUpdateFrame() > 25L * 1000L * 1000L * 1000L) {
                        setErrorAndRestart(camera, R.string.source_timeout);
                    }
                }
            }
            break;
            case LAYER_UPDATE: {
                GlobalSourceSceneLayer core = (GlobalSourceSceneLayer) args[0];
                synchronized (this) {
                    recipientsHash.put(core.getId(), core);
                }
                // Zeroing the token makes any REALISE already queued by LAYER_CLOSE a no-op, so a
                // quick reopen keeps the source running.
                realiseTick = 0;
                if (camera == null) {
                    if (startLockFlag == false) {
                        startLockFlag = true;
                        handler.send(TAG, Messages.OPEN);
                    }
                    break;
                }

                calcBestResolutionAndFrameRate();

            }
            break;
            case LAYER_CLOSE: {
                GlobalSourceSceneLayer core = (GlobalSourceSceneLayer) args[0];
                synchronized (this) {
                    recipientsHash.remove(core.getId());
                }
                // The 60 s REALISE carries the current nanoTime, which is also stored in
                // realiseTick; only a message whose value still matches the field closes the
                // source.
                if (recipientsHash.size() == 0) {
                    handler.sendDelayed(TAG, Messages.REALISE, 1000L * 60L, realiseTick = System.nanoTime());
                    break;
                }
                calcBestResolutionAndFrameRate();
            }
            break;
            case REALISE: {
                long time = (Long) args[0];
                // Example: the last layer closes at tick T, then a layer reopens and realiseTick
                // becomes 0; when the message with T arrives it does not match and the source
                // stays open.
                if (realiseTick == time) {
                    realise();
                }
            }
            break;
            case RESET: {
                // Restarts the source after an error: it closes without rebuilding the menu
                // buttons and reopens after 5 s, and the lock drops repeated resets until that
                // OPEN runs.
                if (startLockFlag == false) {
                    startLockFlag = true;
                    realise(false);
                    handler.sendDelayed(TAG, Messages.OPEN, 1000L * 5L);
                }
            }
            break;
            case RESIZE_RESOLUTION: {
                synchronized (this) {
                    // Cleared first so a later recalculation can queue another resize.
                    resizeSendFlag = false;
                    if (camera != null) {
                        if (setSize != null) {
                            if (currentSize.equals(setSize) == false) {
                                // Nulling setSize marks the change as requested; it stays null
                                // until setAndGetResolutions records the size actually applied.
                                setSize = null;
                                camera.changeResolution();
                            }
                        }
                    }
                }
            }
            break;
            case ACTIVITY_STATE: {
                synchronized (this) {
                    // The source is only closed on the app going to background (state false) when
                    // no layers use it; with layers present it keeps running.
                    if (recipientsHash.size() == 0 && camera != null) {
                        boolean state = (boolean) args[0];
                        if (state == false) {
                            realise();
                        }
                    }
                }
            }
            break;
            case END: {
                // Shutdown order: stop listening for activity changes, close the source, then
                // release the menu and the frame buffer that START created.
                A.getActivityStateListener().removeActivityListener(this);
                realise();
                if (buttonsMenuCtrl != null) {
                    buttonsMenuCtrl.close();
                    buttonsMenuCtrl = null;
                }
                if (globalSourceFrameBuffer != null) {
                    globalSourceFrameBuffer.close();
                    globalSourceFrameBuffer = null;
                }
            }
            break;
        }
    }

    /**
     * Aggregates all registered layers into one target: the highest requested fps, and a supported
     * size matched to the aspect ratio of the largest layer and to the per-axis maximum crop size;
     * a differing result queues RESIZE_RESOLUTION or calls changeFrameRate.
     */
    public void calcBestResolutionAndFrameRate() {
        GlobalSourceI camera = this.camera;
        synchronized (this) {
            // Defaults are applied before the early return, so setAndGetResolutions and
            // setAndGetFrameRates get a value even with no layers or no open source.
            if (currentFps == 0) currentFps = 10;
            if (currentSize == null) currentSize = new Size(640, 360);
            if (camera == null || recipientsHash.size() == 0) return;

            if (frameRateSupportList != null) {
                // Example: layers at 25 and 30 fps give 30; if setFps was 25, setFps becomes -1
                // and changeFrameRate is called once, and further calls skip the request until
                // setAndGetFrameRates stores a new setFps.
                double fps = -1;
                for (GlobalSourceSceneLayer core : recipientsHash.values()) {
                    if (core.fps > fps) fps = core.fps;
                }
                if (fps != -1) {
                    currentFps = fps;
                }
                if (fps != -1 && setFps != -1) {
                    if (currentFps != setFps) {
                        setFps = -1;
                        camera.changeFrameRate();
                    }
                }
            }
            if (resolutionsSupportList != null && resolutionsSupportList.size() > 0) {
                // Picks the layer whose layerSize has the largest area; only its crop size sets
                // the target aspect ratio.
                double currentSquare = Double.MIN_VALUE;
                GlobalSourceSceneLayer biggestLayer = null;
                for (GlobalSourceSceneLayer sceneLayer : recipientsHash.values()) {
                    double square = sceneLayer.layerSize.getWidth() * sceneLayer.layerSize.getHeight();
                    if (currentSquare < square) {
                        currentSquare = square;
                        biggestLayer = sceneLayer;
                    }
                }
                // Aspect ratio times 100 in integer math: 177 for 16:9 when no layer qualifies; a
                // 1920x1080 crop also gives 177 and 4:3 gives 133.
                int ratio = 177;
                if (biggestLayer != null) {
                    ratio = biggestLayer.getCropSize().getWidth() * 100 / biggestLayer.getCropSize().getHeight();
                }

                Size bestSize = null;
                long bestSquare = Long.MAX_VALUE;
                long squareTarget;
                // Width and height maxima are taken separately across all crops, so 1280x720 and
                // 720x1280 layers need 1280x1280.
                int needWidth = Integer.MIN_VALUE;
                int needHeight = Integer.MIN_VALUE;
                for (GlobalSourceSceneLayer sceneLayer : recipientsHash.values()) {
                    if (needWidth < sceneLayer.getCropSize().getWidth())
                        needWidth = sceneLayer.getCropSize().getWidth();
                    if (needHeight < sceneLayer.getCropSize().getHeight())
                        needHeight = sceneLayer.getCropSize().getHeight();
                }
                squareTarget = needWidth * needHeight;
                long detq;
                // First pass wants the aspect within 1 of ratio, a size covering both needs, and
                // the area closest to needWidth*needHeight. Example: need 1280x720 among 640x360,
                // 1280x720 and 1920x1080 gives 1280x720 with a difference of 0.
                for (Size size : resolutionsSupportList) {
                    // пытаемся найти более точное совпадение
                    detq = Math.abs((long) size.getWidth() * size.getHeight() - squareTarget);
                    if (size.getHeight() > 0 && Math.abs(ratio - size.getWidth() * 100 / size.getHeight()) <= 1 && needWidth <= size.getWidth() && needHeight <= size.getHeight() && bestSquare > detq) {
                        bestSquare = detq;
                        bestSize = size;
                    }
                }
                // Second pass drops the covering rule and keeps the strict aspect match.
                if (bestSize == null) {
                    for (Size size : resolutionsSupportList) {
                        // пытаемся найти более точное совпадение
                        detq = Math.abs((long) size.getWidth() * size.getHeight() - squareTarget);
                        if (size.getHeight() > 0 && Math.abs(ratio - size.getWidth() * 100 / size.getHeight()) <= 1 && bestSquare > detq) {
                            bestSquare = detq;
                            bestSize = size;
                        }
                    }
                }
                // Third pass widens the aspect tolerance to 15 hundredths; 16:10 (160) is still
                // rejected against 177.
                if (bestSize == null) {
                    for (Size size : resolutionsSupportList) {
                        // пытаемся найти более точное совпадение
                        detq = Math.abs((long) size.getWidth() * size.getHeight() - squareTarget);
                        if (size.getHeight() > 0 && Math.abs(ratio - size.getWidth() * 100 / size.getHeight()) <= 15 && bestSquare > detq) {
                            bestSquare = detq;
                            bestSize = size;
                        }
                    }
                }
                // Last pass ignores aspect and takes the closest area; the list is non-empty here,
                // so a size is found unless every height is 0.
                if (bestSize == null) {
                    for (Size size : resolutionsSupportList) {
                        // пытаемся найти более точное совпадение
                        detq = Math.abs((long) size.getWidth() * size.getHeight() - squareTarget);
                        if (size.getHeight() > 0 && bestSquare > detq) {
                            bestSquare = detq;
                            bestSize = size;
                        }
                    }
                }
                if (bestSize != null) {
                    currentSize = bestSize;
                    // A null setSize always compares unequal, so a resize stays queued until the
                    // source reports the size it applied.
                    if (currentSize.equals(setSize) == false) {
                        if (resizeSendFlag == false) {
                            resizeSendFlag = true;
                            handler.sendDelayed(TAG, Messages.RESIZE_RESOLUTION, 1000L * 5L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the sizes the source supports, recomputes, and records the result as the applied
     * size, which settles the pending resize comparison.
     */
    public Size setAndGetResolutions(List<Size> resolutionsSupportList) {
        synchronized (this) {
            this.resolutionsSupportList = resolutionsSupportList;
        }
        calcBestResolutionAndFrameRate();
        setSize = currentSize;
        return setSize;
    }

    /**
     * Same as setAndGetResolutions for frame rates; storing setFps re-enables change detection
     * after changeFrameRate.
     */
    public Double setAndGetFrameRates(List<Double> frameRateSupportList) {
        synchronized (this) {
            this.frameRateSupportList = frameRateSupportList;
        }
        calcBestResolutionAndFrameRate();
        setFps = currentFps;
        return setFps;
    }

    private void realise() {
        realise(true);
    }

    /**
     * Closes the current source and cancels any pending REALISE and resize; removeMenu is false
     * only from RESET, which leaves the buttons alone until the next OPEN.
     */
    private void realise(boolean removeMenu) {
        synchronized (this) {
            realiseTick = 0;
            if (removeMenu) {
                if (buttonsMenuCtrl != null) {
                    buttonsMenuCtrl.rebuildButtons();
                }
            }
            resizeSendFlag = false;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    public void setError(GlobalSourceI camera, int message) {
        setError(camera, A.s(message));
    }

    public void setError(GlobalSourceI camera, String message) {
        // Messages from an instance other than the current one are dropped; a null message clears
        // the text shown by the frame buffer.
        if (camera == this.camera) {
            GlobalSourceFrameBuffer globalSourceFrameBuffer = this.globalSourceFrameBuffer;
            if (globalSourceFrameBuffer != null)
                globalSourceFrameBuffer.setMessageText(message == null ? null : A.s(R.string.error) + ": " + message);
        }
    }

    public void setErrorAndRestart(GlobalSourceI camera, int message) {
        setErrorAndRestart(camera, A.s(message));
    }

    public void setErrorAndRestart(GlobalSourceI camera, String message) {
        setError(camera, message);
        // Only the current instance can trigger RESET, so a closed source reporting late cannot
        // restart its successor.
        if (camera == this.camera) {
            handler.send(TAG, Messages.RESET);
        }
    }

    public GlobalSourceI getCamera() {
        return camera;
    }

    @Override
    public synchronized String getInfo() {
        GlobalSourceFrameBuffer globalSourceFrameBuffer = this.globalSourceFrameBuffer;
        if (globalSourceFrameBuffer != null)
            return globalSourceFrameBuffer.getInfo();
        return null;
    }

    @Override
    public SourceParams getParams() {
        return sourceParams;
    }

    @Override
    public void addMenu(ButtonsMenuCtrl buttonsMenuCtrl) {
        synchronized (this) {
            this.buttonsMenuCtrl = buttonsMenuCtrl;
            GlobalSourceI camera = this.camera;
            if (camera != null) {
                try {
                    camera.addMenu(buttonsMenuCtrl);
                } catch (Exception err) {
                    L.e(TAG, "addMenu", err);
                }
            }
            buttonsMenuCtrl.rebuildButtons();
        }
    }

    @Override
    public void layerOpen(int timeSpace, LayerCfg layerCfg, SourceLayerItem sourceLayerItem, double fps) {
        layerUpdate(timeSpace, layerCfg, sourceLayerItem.getSize(), fps);
    }

    @Override
    public void layerUpdate(int timeSpace, LayerCfg layerCfg, Size layerSize, double fps) {
        // The handler is created lazily on the first differing update; requestUpdate runs on every
        // call, even when the update itself was a duplicate.
        GlobalSourceSceneLayer newSourceSceneLayer =
                new GlobalSourceSceneLayer(timeSpace, layerCfg, layerSize, fps);
        if (Utils.equals(newSourceSceneLayer, lastGlobalSourceSceneLayer) == false) {
            lastGlobalSourceSceneLayer = newSourceSceneLayer;
            if (handler == null)
                handler = new MessagesHandler(TAG + sourceParams.getType(), this, true);
            handler.send(TAG, Messages.LAYER_UPDATE, newSourceSceneLayer);
        }
        GlobalSourceFrameBuffer globalSourceFrameBuffer = this.globalSourceFrameBuffer;
        if (globalSourceFrameBuffer != null)
            globalSourceFrameBuffer.requestUpdate();
    }

    @Override
    public void layerRemove(LayerCfg layerCfg) {
    }

    @Override
    public boolean layerClose(int timeSpace, int layerId) {
        if (handler != null)
            handler.send(TAG, Messages.LAYER_CLOSE, new GlobalSourceSceneLayer(timeSpace, layerId));
        return false;
    }

    @Override
    public void applySetttings() {
        GlobalSourceI camera = this.camera;
        if (camera != null)
            camera.applySetttings();
    }

    @Override
    public void doubleTap(Point point) {
        GlobalSourceI camera = this.camera;
        if (camera != null)
            camera.doubleTap(point);
    }

    @Override
    public void getDebugInfo(StringBuffer sb) {
        synchronized (this) {
            if (camera != null || recipientsHash.size() > 0) {
                sb.append(sourceParams.getType() + ": " + (camera == null ? "off" : "on") + " " + currentSize + " " + currentFps + "\r\n");
                for (GlobalSourceSceneLayer sceneLayer : recipientsHash.values()) {
                    sb.append("   " + sceneLayer.toString() + "\r\n");
                }
            }
        }
    }

    @Override
    public void activityState(boolean state) {
        // отслеживаем состояние активности приложения
        if (handler != null)
            handler.send(TAG, Messages.ACTIVITY_STATE, state);
    }

    @Override
    public void close() {
        if (handler != null)
            handler.end(TAG);
    }

    @Override
    public void attachAudioStream(Stream stream) {
        synchronized (this) {
            if (streamDistributor == null || streamDistributor.isClose()) {
                streamDistributor = new StreamDistributor(
                        60000,
                        () -> {
                            synchronized (GlobalSourceService.this) {
                                if (streamDistributor != null && streamDistributor.isClose()) {
                                    streamDistributor = null;
                                }
                            }
                            if (handler != null)
                                handler.send(TAG, Messages.UPDATE_STREAM_DISTRIBUTER);
                        },
                        new ConfigDataStore(),
                        stream
                );
            } else {
                streamDistributor.attachChild(stream);
            }
            // UPDATE_STREAM_DISTRIBUTER hands the current distributor to an open source; a source
            // opened later receives it in OPEN.
            if (handler != null)
                handler.send(TAG, Messages.UPDATE_STREAM_DISTRIBUTER);
        }
    }

    @Override
    public SourceLayerI getSourceLayerI(int timeSpace, int layerId) {
        return this;
    }
}

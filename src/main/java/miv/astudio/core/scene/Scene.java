package miv.astudio.core.scene;

import android.opengl.GLES20;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.base.Modules;
import miv.astudio.common.geometry.RectI;
import miv.astudio.common.thread.LooperThread;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.audio.mixer.AudioMixer;
import miv.astudio.core.decor.DecorLooperThread;
import miv.astudio.core.decor.timestamp.Timestamp;
import miv.astudio.core.encoders.FpsLimiter;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.SourceViewMath;
import miv.astudio.modules.sources.Sources;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.modules.sources.frame.VideoFrameSink;

/**
 * Builds each frame of one scene by drawing its layers into an offscreen GL buffer, then passes
 * the frame to every registered service sink. Sources push the newest frame for each layer through
 * onFrame into framesHash. update(), run on this looper thread, draws those frames in the order of
 * a cloned config's layers. It then either draws the timestamp and delivers the frame itself, or
 * hands the frame to a decor thread. The services added through addService set the output size and
 * fps: updateSceneParams raises a flag that update() consumes through setBestParams, which may
 * re-clone the config and push it to Sources. When no service is left, update() releases the GL
 * resources.
 */
public class Scene extends LooperThread {
    private final static String TAG = "Scene";
    /**
     * Guarded by its own monitor; both the frame fan-out and setBestParams walk it while holding
     * that lock.
     */
    private final LinkedList<ServiceItem> servicesList = new LinkedList<>();
    private final FpsLimiter fpsLimiter = new FpsLimiter();
    /**
     * Newest frame per layer id. onFrame writes it; update() and getSourceAspectRatio read it; all
     * access is under its own monitor.
     */
    private final HashMap<Integer, Frame> framesHash = new HashMap<>();
    private final SceneCfg sceneCfg;
    private final Sources sources;
    private final AudioMixer audioMixer;
    private GlBaseBuffer glBaseBuffer;
    private GlRectDrawer drawerFrame;
    /**
     * Snapshot of sceneCfg taken in updateFpsOrResScene. update() draws layers from it and
     * compares its update tick with sceneCfg's to detect config changes.
     */
    private SceneCfg sceneCloneCfg;
    private int width;
    private int height;
    private double fps;
    private Timer mandatoryTimer;
    /**
     * nanoTime at the start of each composing pass; the mandatory timer uses it to tell whether a
     * pass is overdue.
     */
    private long lastUpdateSceneTick;
    private SceneGesture sceneGesture;
    /**
     * These flags are volatile because other threads set them (addService, removeService, the GL
     * buffer callback) while update() reads and clears them.
     */
    private volatile boolean setBestParamsFlag = false;
    private volatile boolean existsServicesFlag = false;
    private volatile boolean needUpdateDecorFiltersFlag = false;
    private DecorLooperThread decorThreadLoop;
    private Timestamp timestamp;
    /**
     * Joined hash codes of the frame buffers drawn in the previous pass; used only on API levels
     * below 26.
     */
    private String lastBuffersHashCodes = "";

    /**
     * Fans out each finished frame to all service sinks while holding the list lock, so an
     * addService or removeService waits until delivery ends.
     */
    private final VideoFrameSink outVideoFrameSink = (frame) -> {
        synchronized (servicesList) {
            for (ServiceItem serviceItem : servicesList) {
                serviceItem.videoFrameSink.onFrame(frame);
            }
        }
    };

    public Scene(int sceneId)
    {
        this.sources = Modules.getModule(Sources.class);
        this.sceneCfg = Modules.getModule(Config.class).getRootCfg().getSceneCfgById(sceneId);
        this.audioMixer = new AudioMixer(this.sceneCfg);
        // create is called last, after every final field has been set.
        create(TAG, false);
    }

    public AudioMixer getAudioMixer() {
        return this.audioMixer;
    }

    public int getId()
    {
        return this.sceneCfg.getId();
    }

    public SceneCfg getSceneCfg()
    {
        return this.sceneCfg;
    }

    public void getDebugInfo(StringBuffer stringBuffer)
    {
        // Produces a line such as "scene: 3 1280x720 30.0", followed by one indented line per
        // service.
        stringBuffer.append("scene: ").append(this.sceneCfg.getId()).append(" ").append(this.width).append("x").append(this.height).append(" ").append(this.fps).append("\r\n");
        LinkedList<ServiceItem> list;
        synchronized (this.servicesList) {
            // The list is cloned under the lock so the service descriptions can be appended
            // without holding it.
            list = (LinkedList<ServiceItem>) this.servicesList.clone();
        }
        for (ServiceItem item : list) {
            stringBuffer.append("   ").append(item).append("\r\n");
        }
    }

    @Override
    public void start() throws Exception {
        update();
    }

    @Override
    public void update() throws Exception {
        // This flag is set when the GL buffer asks for an update. The flag is cleared first; the
        // pass then goes on only if a decor thread exists and reports that it needs an update,
        // otherwise the pass is skipped.
        if (this.needUpdateDecorFiltersFlag) {
            this.needUpdateDecorFiltersFlag = false;
            if ((this.decorThreadLoop == null) || (!this.decorThreadLoop.needUpdate())) {
                return;
            }
        }
        // The list is checked again when the flag says no services exist. If it is still empty,
        // Sources gets a copy of the config with zero size and fps, the GL resources are released,
        // and nothing is drawn.
        if (!existsServicesFlag) {
            synchronized (servicesList) {
                existsServicesFlag = !servicesList.isEmpty();
            }
            if (!existsServicesFlag) {
                this.sources.updateScene(this, this.sceneCfg.dup(), 0, 0, 0);
                this.realise();
                return;
            }
        }
        this.lastUpdateSceneTick = System.nanoTime();

        // GL objects are created lazily on the first pass that has services. setUpdate makes the
        // tick check below re-clone the config, even when a snapshot from before a release still
        // exists.
        if (this.glBaseBuffer == null) {
            this.glBaseBuffer = GlBaseBuffer.create("Scene", true);
            this.glBaseBuffer.setUpdateRequestCallback(() -> {
                needUpdateDecorFiltersFlag = true;
                request();
            });
            this.drawerFrame = new GlRectDrawer();
            this.sceneCfg.setUpdate();
        }
        boolean paramsChanged = false;
        if (this.setBestParamsFlag) {
            // The flag is cleared before the parameters are recomputed, so a request that arrives
            // during setBestParams sets it again for the next pass.
            this.setBestParamsFlag = false;
            paramsChanged = this.setBestParams();
        }
        // The config is re-cloned and sent to Sources when parameters changed, when there is no
        // snapshot yet, or when sceneCfg was modified since the last snapshot.
        if (paramsChanged || (this.sceneCloneCfg == null) || (this.sceneCfg.getUpdateTick() != this.sceneCloneCfg.getUpdateTick())) {
            this.updateFpsOrResScene();
        }
        this.audioMixer.audioSettingsUpdate();
        if (sceneGesture != null) {
            sceneGesture.addMenu();
        }
        GlBaseBuffer buffer = this.glBaseBuffer;
        buffer.bind();
        // The mask drops the top byte of the background colour: 0x80FF0000 becomes 0xFF0000.
        buffer.clear(this.sceneCfg.getDecorCfg().getBackgroundColor() & 0xffffff);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending: each layer covers the layers drawn before it according to its
        // alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        RectI outRect;
        StringBuilder usingBuffers = new StringBuilder();
        // Layers are drawn in the order of the snapshot list. A layer with no frame yet is
        // skipped.
        for (LayerCfg layer : this.sceneCloneCfg.getLayers()) {
            Frame frame;
            synchronized (this.framesHash) {
                frame = this.framesHash.get(layer.getId());
            }
            if (frame == null) {
                continue;
            }
            FrameBuffer frameBuffer = frame.getFrameBuffer();
            // The layer rectangle is computed for the scene size, then calcDrawRect adjusts it for
            // the frame buffer's content.
            outRect = layer.getRectCfg().getRectI(this.width, this.height);
            SourceViewMath.calcDrawRect(frameBuffer, outRect);
            // The liveness check and the draw both happen under the buffer's monitor.
            synchronized (frameBuffer) {
                if (frameBuffer.isAlive()) {
                    this.drawerFrame.draw(frameBuffer, null, outRect.x, outRect.y, outRect.width, outRect.height);
                    usingBuffers.append(frameBuffer.hashCode()).append(":");
                } else {
                    // If the buffer closed less than 250 ms (250,000,000 ns) ago, the whole pass
                    // ends here, with no swap or delivery. An older dead buffer has its frame
                    // removed, but only if the map still holds that same frame; a newer frame
                    // stored by onFrame is kept.
                    long tick = System.nanoTime() - frameBuffer.getCloseTick();
                    if (tick < 250000000) {
                        return;
                    }
                    synchronized (this.framesHash) {
                        if (this.framesHash.get(layer.getId()) == frame) {
                            this.framesHash.remove(layer.getId());
                        }
                    }
                }
            }
        }
        // On API levels below 26, a change in the set of drawn buffers since the last pass is
        // recorded and followed by a 100 ms sleep.
        if ((Build.VERSION.SDK_INT < 26) && (!this.lastBuffersHashCodes.equals(usingBuffers.toString()))) {
            this.lastBuffersHashCodes = usingBuffers.toString();
            Thread.sleep(100);
        }
        GLES20.glDisable(GLES20.GL_BLEND);

        // When a decor filter exists, the timestamp is not drawn here; the decor thread receives
        // the timestamp object instead.
        boolean decorFilterFlag = this.sceneCfg.existsDecorFilter();
        if (this.timestamp == null) {
            this.timestamp = new Timestamp(this.sceneCfg.getDecorCfg(), this.sceneCfg.getName());
        }
        this.timestamp.setName(this.sceneCfg.getName());
        // The frame wraps the scene's own buffer with the current time. The timestamp is drawn
        // into it before swapBuffers.
        Frame frame = new Frame(System.nanoTime(), buffer.getFrameBuffer());
        if (!decorFilterFlag) {
            this.timestamp.draw(frame);
        }
        buffer.swapBuffers();

        if (decorFilterFlag) {
            // The decor thread is created on the first filtered frame and closed as soon as the
            // config no longer has a decor filter.
            if (this.decorThreadLoop == null) {
                this.decorThreadLoop = new DecorLooperThread(this.outVideoFrameSink, this.sceneCfg.getDecorCfg(), this.glBaseBuffer, this.timestamp);
            }
            this.decorThreadLoop.outFrame(frame);
        } else {
            if (this.decorThreadLoop != null) {
                this.decorThreadLoop.close();
                this.decorThreadLoop = null;
            }
            ThreadEx.sleep();
            this.outVideoFrameSink.onFrame(frame);
        }
    }

    /**
     * Synchronized so that only one gesture handler is ever created per scene.
     */
    public synchronized SceneGesture getTapGesture() {
        if (sceneGesture == null) {
            sceneGesture = new SceneGesture(this.sceneCfg, this, this.sources);
        }
        return sceneGesture;
    }

    /**
     * Takes a new config snapshot and drops cached frames whose layer ids are no longer in it. It
     * then sends the snapshot, size and fps to Sources. A stopped GL buffer is restarted at the
     * new size, unless width or height is zero.
     */
    private void updateFpsOrResScene()
    {
        this.sceneCloneCfg = this.sceneCfg.dup();
        synchronized (this.framesHash) {
            Iterator<Integer> it = this.framesHash.keySet().iterator();
            List<LayerCfg> layers = this.sceneCloneCfg.getLayers();
            while (it.hasNext()) {
                boolean flag = false;
                int layerId = it.next();
                for (LayerCfg layer : layers) {
                    if (layerId == layer.getId()) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    it.remove();
                }
            }
        }
        this.sources.updateScene(this, this.sceneCloneCfg, this.width, this.height, this.fps);
        if ((this.glBaseBuffer != null) && (this.glBaseBuffer.isStopped()) && (this.width != 0) && (this.height != 0)) {
            this.glBaseBuffer.start(this.width, this.height);
        }
    }

    /**
     * Matches sinks with equals. Both callers hold the servicesList lock while calling it.
     */
    private int getServiceIndex(VideoFrameSink videoFrameSink)
    {
        int i = 0;
        for (ServiceItem item : this.servicesList) {
            if (item.videoFrameSink.equals(videoFrameSink)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public void updateSceneParams() {
        this.setBestParamsFlag = true;
        this.mandatoryRequest();
    }

    /**
     * A sink that is already registered is ignored and triggers no parameter update.
     */
    public void addService(int width, int height, double fps, boolean screenFlag, VideoFrameSink videoFrameSink)
    {
        ServiceItem item = new ServiceItem(width, height, fps, screenFlag, videoFrameSink);
        synchronized (this.servicesList) {
            if (this.getServiceIndex(item.videoFrameSink) == -1) {
                this.servicesList.add(item);
                this.existsServicesFlag = true;
                this.updateSceneParams();
            }
        }
    }

    /**
     * When the last service goes, the flag is cleared so the next update() releases the GL
     * resources.
     */
    public void removeService(VideoFrameSink videoFrameSink)
    {
        synchronized (this.servicesList) {
            int idx = this.getServiceIndex(videoFrameSink);
            if (idx != -1) {
                this.servicesList.remove(idx);
                if (this.servicesList.isEmpty()) {
                    this.existsServicesFlag = false;
                }
                this.updateSceneParams();
            }
        }
    }

    public void requestRefresh() {
        mandatoryRequest();
    }

    /**
     * Non-screen services set the size and fps: the largest width, height and fps are each taken
     * separately. The result is then given the aspect ratio of the first non-screen service.
     * Example: services 640x480 (first) and 1280x720 give max 1280x720; temp = 1280*480/640 = 960,
     * width = 960*640/480 = 1280, so the size becomes 1280x960. Returns true when update() must
     * re-clone and push the parameters.
     */
    private boolean setBestParams()
    {
        ServiceItem firstItem = null, screenItem = null;
        int auxWidth = 0;
        int auxHeight = 0;
        double auxFps = 0;
        synchronized (this.servicesList) {
            for (ServiceItem serviceItem : this.servicesList) {
                if (!serviceItem.screenFlag) {
                    if (firstItem == null) {
                        firstItem = serviceItem;
                    }
                    if (auxWidth < serviceItem.width) {
                        auxWidth = serviceItem.width;
                    }
                    if (auxHeight < serviceItem.height) {
                        auxHeight = serviceItem.height;
                    }
                    if (auxFps < serviceItem.fps) {
                        auxFps = serviceItem.fps;
                    }
                }
                if ((serviceItem.screenFlag) && (screenItem == null)) {
                    screenItem = serviceItem;
                }
            }
        }
        // The limit is the largest non-screen fps, or 0 when only screen services exist.
        this.fpsLimiter.setLimit(auxFps);
        if (firstItem != null) {
            int auxWidthTemp = (int)((((double)auxWidth)*(double)firstItem.height)/(double)firstItem.width);
            auxWidth = (int)((((double)auxWidthTemp)*(double)firstItem.width)/(double)firstItem.height);
            auxHeight = auxWidthTemp;
        }
        boolean isCalculatedSize;
        // The screen path is used only when the non-screen services give no usable size and a
        // screen service exists.
        if (((auxWidth != 0) && (auxHeight != 0)) || (screenItem == null)) {
            isCalculatedSize = false;
        } else {
            auxFps = screenItem.fps;
            float width = (float)screenItem.width;
            float height = (float)screenItem.height;
            // snap near-16:9 screens to exact 16:9
            if (Math.abs(width / height - 1.7777) <= 0.1) {
                height = (float)(width / 1.7777777);
            }
            if (width <= 1920) {
                auxWidth = (int)width;
                auxHeight = (int)height;
            } else {
                auxWidth = 1920;
                auxHeight = (int)((1920*height)/width);
            }
            isCalculatedSize = true;
        }
        // For a size computed from a screen, the first service with a non-zero video aspect in
        // each task on this scene sets height = width / aspect; e.g. 1280 with aspect 1.0 gives
        // 1280. Without a non-screen service, later tasks on this scene can override earlier ones.
        if (isCalculatedSize) {
            Config config = Modules.getModule(Config.class);
            for (TaskCfg taskCfg : config.getRootCfg().getTasks()) {
                if (taskCfg.getSceneId() == this.sceneCfg.getId()) {
                    for (ServiceCfg serviceCfg : taskCfg.getServicesList()) {
                        if (serviceCfg.getVideoAspect() != 0) {
                            auxHeight = (int)(auxWidth/serviceCfg.getVideoAspect());
                            break;
                        }
                    }
                    if (firstItem != null) {
                        break;
                    }
                }
            }
        }
        // A size change stops the GL buffer; updateFpsOrResScene restarts it at the new size.
        if ((this.width != auxWidth) || (this.height != auxHeight)) {
            this.width = auxWidth;
            this.height = auxHeight;
            if (this.glBaseBuffer != null) {
                this.glBaseBuffer.stop();
            }
        }
        if (auxFps != this.fps) {
            // Example at 30 fps: delay = 133 ms and intervalNs = 9*133*100000 = 119,700,000 ns.
            // The timer first runs after 66 ms, then every 133 ms, and calls request() when no
            // pass has started within about 120 ms.
            long delay = (long)(4000 / auxFps);
            long intervalNs = 9 * (delay * 100000);
            if (this.mandatoryTimer != null) {
                this.mandatoryTimer.cancel();
            }
            this.mandatoryTimer = new Timer();
            this.mandatoryTimer.schedule(new TimerTask() {
                public void run() {
                    if ((System.nanoTime() - lastUpdateSceneTick) > intervalNs) {
                        request();
                    }
                }
            }, delay / 2, delay);
        }
        // Besides an fps change, a missing or stopped buffer also counts as a change, so the
        // snapshot is pushed again and the buffer restarted.
        if ((auxFps != this.fps) || (this.glBaseBuffer == null) || (this.glBaseBuffer.isStopped())) {
            this.fps = auxFps;
            return true;
        } else {
            return false;
        }

    }

    /**
     * The frame is always stored, even when the limiter skips it; the limiter only decides whether
     * a pass is requested. No request is made while there are no services.
     */
    public void onFrame(Frame frame, int layerId) {
        synchronized (framesHash) {
            framesHash.put(layerId, frame);
        }
        if (fpsLimiter.skipFrame(frame.getTimestampNs())) {
            return;
        }
        if (existsServicesFlag) {
            mandatoryRequest();
        }
    }

    /**
     * Returns 0 when the layer has no frame yet; SceneGesture treats 0 as not ready.
     */
    public float getSourceAspectRatio(int layerId) {
        Frame frame;
        synchronized (framesHash) {
            frame = framesHash.get(layerId);
        }
        if (frame == null) {
            return 0F;
        }
        FrameBuffer frameBuffer = frame.getFrameBuffer();
        return frameBuffer.getSourceAspectRatio();
    }

    /**
     * The composed scene buffer. It is null before the first pass with services and after realise.
     */
    public FrameBuffer getFrameBuffer() {
        if (this.glBaseBuffer != null) {
            return this.glBaseBuffer.getFrameBuffer();
        } else {
            return null;
        }
    }

    /**
     * Releases the timer, timestamp, decor thread, drawer and GL buffer in that order, and nulls
     * each field so the next pass with services recreates them. The audio mixer is kept; end()
     * closes it.
     */
    public void realise() {
        if (mandatoryTimer != null) {
            mandatoryTimer.cancel();
            mandatoryTimer = null;
        }
        if (timestamp != null) {
            timestamp.release();
            timestamp = null;
        }
        if (decorThreadLoop != null) {
            decorThreadLoop.close();
            decorThreadLoop = null;
        }
        if (drawerFrame != null) {
            drawerFrame.release();
            drawerFrame = null;
        }
        if (glBaseBuffer != null) {
            glBaseBuffer.release();
            glBaseBuffer = null;
        }
    }

    @Override
    public void end() throws Exception {
        this.realise();
        this.audioMixer.close();
    }
}

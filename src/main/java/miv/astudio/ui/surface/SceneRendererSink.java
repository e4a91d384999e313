/*
 * Render thread that owns an EGL context and draws scene frames onto the SceneSurfaceView's
 * Surface with OpenGL ES. The view passes in its Surface through createSurface, which stores it
 * under this object's lock and calls mandatoryRequest. start then rebuilds EGL on that Surface,
 * creates a GlRectDrawer and asks the view to subscribe to the scene. update runs start only while
 * activityStartFlag is set. outFrame draws each frame through the view at no more than 60 fps and
 * swaps buffers, and end releases the drawer and EGL.
 */
package miv.astudio.ui.surface;

import android.view.Surface;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.thread.LooperThreadFrame;
import miv.astudio.core.encoders.FpsLimiter;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.ui.MainActivityCommon;

/**
 * поток вывода кадров сцены на SceneSurfaceView
 */
public class SceneRendererSink extends LooperThreadFrame {
    private static final String TAG = "SceneRendererSink";

    /**
     * Drops frames by timestamp so the screen is drawn no more than 60 times per second.
     */
    private final FpsLimiter fpsLimiter = new FpsLimiter(60);
    /**
     * Written from other threads through setUpdate and read on this thread in update.
     */
    private volatile boolean activityStartFlag;

    /**
     * Surface waiting to be used by start; createSurface sets it and start clears it, both under
     * synchronized (this).
     */
    private Surface newSurface;
    private final SceneSurfaceView screenSufaceView;
    private EglBase eglBase;

    private GlRectDrawer drawer;

    public SceneRendererSink(MainActivityCommon mainActivityCommon, boolean updateFlag) {
        this.activityStartFlag = updateFlag;
        this.screenSufaceView = (SceneSurfaceView) A.getMainActivity().findViewById(R.id.screenSufaceView);
        // The view keeps a reference to this sink and can hand its current Surface back through
        // createSurface.
        this.screenSufaceView.init(this, mainActivityCommon);
        create(TAG, true);
    }

    /**
     * Запущено
     */
    @Override
    public void start() throws Exception {
        // Without a new Surface, start keeps the current EGL surface and drawer.
        if (newSurface == null) {
            return;
        }
        // Releases the old drawer and EGL context before a new one is built for the new Surface.
        end();
        eglBase = EglBase.create(Modules.getModule(GlBaseContext.class).
                getAppGLContext(), EglBase.CONFIG_PLAIN);

        // создаем поверхность EGL на новом Surface
        synchronized (this) {
            eglBase.createSurface(newSurface);
            // Clearing it means a later start only rebuilds when another Surface arrives.
            newSurface = null;
        }

        // связываем egl с потоком
        eglBase.makeCurrent();

        // создаем класс для рисования на окне с изображением через opengles
        drawer = new GlRectDrawer();

        // теперь можно начать принимать данные для отрисовки
        screenSufaceView.addService();
    }

    /**
     * Выводим картинку на экран
     */
    @Override
    public void outFrame(Frame frame) throws Exception {
        // A null drawer means no Surface has been set up yet, so the frame is dropped.
        if (fpsLimiter.skipFrame(frame.getTimestampNs()) ||
                drawer==null) {
            return;
        }
        FrameBuffer frameBuffer = frame.getFrameBuffer();
        // Locks the buffer while drawing and draws it only if still alive.
        synchronized (frameBuffer) {
            // здесь отрисовка изображения
            if (frameBuffer.isAlive()) {
                screenSufaceView.onFrame(drawer, frameBuffer); 
            }
        }
        // показываем изображение
        eglBase.swapBuffers();
    }

    /**
     * Пересоздает вывод и обновляет, только пока activity запущена (activityStartFlag)
     */
    @Override
    public void update() throws Exception {
        // While the activity is not started, no EGL rebuild and no base update take place.
        if (!activityStartFlag) { // activity не запущена
            return;
        }
        start();
        super.update();
    }

    @Override
    public void end() throws Exception {
        // Drawer first, then EGL, so the GL objects are freed while the context still exists.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    public SceneSurfaceView getScreenSurfaceViewRenderer() {
        return screenSufaceView;
    }

    public void setUpdate(boolean flag) {
        this.activityStartFlag = flag;
    }

    /**
     * Hands the Surface to the render thread; the lock pairs with the one in start.
     */
    public void createSurface(Surface surface) {
        synchronized (this) {
            newSurface = surface;
        }
        mandatoryRequest();
    }

    @Override
    public void close() {
        // Stops the view first so its callbacks do nothing while the thread shuts down.
        if (screenSufaceView != null) {
            screenSufaceView.release();
        }
        super.close();
    }
}

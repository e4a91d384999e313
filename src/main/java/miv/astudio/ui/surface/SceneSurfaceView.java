/*
 * SurfaceView that shows the scene video drawn by the render thread and paints the layer overlays
 * on its own canvas through SceneLayersDraw. SurfaceHolder callbacks pass the Surface to
 * SceneRendererSink, and once the sink's EGL is ready it calls addService to subscribe this view
 * to the current scene. Frames come back through onFrame on the render thread, which resizes the
 * view to the frame's aspect ratio. Scene coordinates are fixed point, with 0x10000 spanning the
 * full width or height. offsetX and offsetY centre the view within its parent for touch mapping,
 * and release clears workFlag so that every callback then returns early.
 */
package miv.astudio.ui.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.modules.sources.frame.FrameBuffer;
import miv.astudio.ui.MainActivityCommon;

/**
 * view для отображения изображения сцены и слоев поверх него
 */
public class SceneSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "ScreenSurfaceViewRenderer";

    private SceneRendererSink sceneRendererSink;
    private MainActivityCommon mainActivityCommon;
    private ViewGroup parent;
    private boolean showTestFlag;
    private SceneLayersDraw sceneLayersDraw;
    /**
     * Read on both the UI thread and the render thread; once false after release, it never becomes
     * true again.
     */
    private volatile boolean workFlag = true;
    private Surface surface;

    private Scene scene, prevScene;

    /**
     * Gap between the parent and this view on each side, set in surfaceChanged and used by
     * toCoord.
     */
    private volatile int offsetX, offsetY; // в координатах устройства
    private volatile int surfaceWidth, surfaceHeight; // размер view

    /**
     * Last frame size seen; setViewSize changes the layout only when it differs, and resize resets
     * it to force a new layout.
     */
    private int lastVideoFrameWidth, lastVideoFrameHeight;

    public SceneSurfaceView(Context context) {
        this(context, null);
    }

    public SceneSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // A SurfaceView does not call onDraw unless this is turned off, and the overlays depend on
        // onDraw.
        setWillNotDraw(false);
    }

    public void init(SceneRendererSink sceneRendererSink,
                     MainActivityCommon mainActivityCommon) {
        // After release, init has no effect.
        if (!workFlag) {
            return;
        }
        this.sceneRendererSink = sceneRendererSink;
        this.mainActivityCommon = mainActivityCommon;
        // Cached because onFrame and setViewSize size the view from its parent; onFrame draws
        // nothing while it is null.
        parent = (ViewGroup) getParent();
        sceneLayersDraw = new SceneLayersDraw(this, Modules.getActivityHandler());
        requestLayout();
        // Passes the current Surface, which may still be null before surfaceCreated.
        createSurface();
        showTestFlag = Pref.getBool(P.SHOW_TEST_IMAGE);
    }

    public SceneLayersDraw getSceneLayersDraw() {
        return sceneLayersDraw;
    }

    /**
     * Отправляем готовую поверхность в render поток
     */
    private void createSurface() {
        if (sceneRendererSink != null && workFlag) {
            sceneRendererSink.createSurface(surface);
        }
    }

    /**
     * Attach this renderer to the current scene as a service
     */
    public void addService() {
        // If the scene has not changed, the existing subscription is kept.
        scene = mainActivityCommon.getSceneCtrl().getScene();
        if (scene != null && scene.equals(prevScene)) { // сцена не менялась
            return;
        }
        if (prevScene!=null) {
            prevScene.removeService(mainActivityCommon.getVideoScreenRenderer());
        }
        if (scene != null) {
            float aspect = (float)getWidth()/(float)getHeight();
            // Used when the display refresh rate cannot be read.
            int fps = 30;
            try {
                WindowManager windowManager = (WindowManager) (
                        A.getInstance().getSystemService(Context.WINDOW_SERVICE));
                if (windowManager != null) {
                    Display display = windowManager.getDefaultDisplay();
                    if (display != null) {
                        fps = (int) display.getRefreshRate();
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "getRefreshRate", e);
            }
            // When the view is within 0.2 of 16:9, the height is derived from the width: 1080 x
            // 600 px (aspect 1.8) requests 1080 x 607. A square 1080 x 1080 view keeps its real
            // height.
            scene.addService(getWidth(), Math.abs(aspect - 1.77778f) < 0.2 ? (int)(getWidth() / 1.77778f) : getHeight(),
                    fps, true,
                    sceneRendererSink);
        }
        prevScene = scene;
    }

    private void drawShow(Canvas canvas) {
        try {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // Decodes the image on every call and stretches it over the whole view.
            Bitmap bmp = BitmapFactory.decodeResource(
                    A.getInstance().getResources(), R.drawable.show);
            canvas.drawBitmap(bmp,
                    new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new Rect(0, 0, getWidth(), getHeight()), paint);
        } catch (Exception e) {
            L.e(TAG, "drawShow", e);
        }
    }

    /**
     * SurfaceView renderer this method
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!workFlag) {
            return;
        }
        if (sceneRendererSink != null) {
            // Every overlay redraw also calls mandatoryRequest on the sink, the same call that
            // createSurface makes.
            sceneRendererSink.mandatoryRequest();
        }

        if (showTestFlag) {
            drawShow(canvas);
        }
        if (sceneLayersDraw != null) {
            sceneLayersDraw.onDraw(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!workFlag) {
            return;
        }
        // Keeps the Surface for later init calls and hands it to the render thread now.
        surface = holder.getSurface();
        createSurface();
    }

    /**
     * Поменялись размеры view
     * @param holder
     * @param format
     * @param width
     * @param height
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!workFlag) {
            return;
        }
        // Takes the view's size rather than the callback's width and height.
        surfaceWidth = getWidth();
        surfaceHeight = getHeight();
        if (parent != null) {
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();
            // Centring offset: a parent 1920 px wide with a 1440 px view gives offsetX = 240.
            offsetX = (parentWidth - surfaceWidth) / 2;
            offsetY = (parentHeight - surfaceHeight) / 2;
        }
        if (mainActivityCommon != null) {
            if (scene!=null) {
                // Asks the scene to send frames again for the new size.
                scene.requestRefresh();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * переводит координату x сцены в пиксели
     * @param coordX
     * @return
     */
    public int coordXtoPixel(int coordX) {
        // Example: with surfaceWidth 1920, coordinate 0x8000 maps to 960 px.
        return coordX * surfaceWidth / 0x10000;
    }

    /**
     * переводит координату y сцены в пиксели
     * @param coordY
     * @return
     */
    public int coordYtoPixel(int coordY) {
        return coordY * surfaceHeight / 0x10000;
    }

    /**
     * переводит координаты x пикселей в координаты, используемые в сцене
     * @param x
     * @return
     */
    public int pixelToCoordX(int x) {
        // Inverse of coordXtoPixel, so 960 px on a 1920 px view gives 0x8000.
        return x * 0x10000  / surfaceWidth;
    }

    /**
     * переводит координаты y пикселей в координаты, используемые в сцене
     * @param y
     * @return
     */
    public int pixelToCoordY(int y) {
        return y * 0x10000 / surfaceHeight;
    }

    /**
     * переводит координаты пикселей в координаты, используемые в сцене
     * @param x
     * @param y
     * @return
     */
    public Point toCoord(int x, int y) {
        // Converts parent-relative touch points into view-relative ones; points outside the view
        // return null.
        x -= offsetX ;
        y -= offsetY ;
        if(x >= 0 && y >= 0 && x < surfaceWidth && y < surfaceHeight) {
            return new Point(pixelToCoordX(x), pixelToCoordY(y));
        }
        return null;
    }

    /**
     * Возвращает прямоугольник в координатах устройства
     * @param r
     * @param border
     * @return
     */
    public Rect getFrameRect(RectCfg r, int border) {
        // Shrinks the pixel rectangle by border on all four sides.
        return new Rect(coordXtoPixel(r.x) + border,
                coordYtoPixel(r.y) + border,
                coordXtoPixel(r.x + r.w) - border,
                coordYtoPixel(r.y + r.h) - border);
    }

    /**
     * Draw frame on screen
     * @param drawer
     * @param frameBuffer
     */
    public void onFrame(GlRectDrawer drawer, FrameBuffer frameBuffer) {
        // Called on the render thread from SceneRendererSink.outFrame.
        if (!workFlag) {
            return;
        }
        if (parent == null) {
            return;
        }

        setViewSize(frameBuffer);

        // Draws the frame over the whole view; setViewSize has already matched the view's shape to
        // the frame.
        drawer.draw(frameBuffer, null, 0, 0, getWidth(), getHeight());
    }

    public void resize() {
        // Zeroing the cached size makes the next frame recompute the layout.
        lastVideoFrameWidth = lastVideoFrameHeight = 0;
        refresh();
    }

    /**
     * Задаем размер изображения таким образом чтобы изображение не искажалось
     * @param frameBuffer
     */
    private void setViewSize(FrameBuffer frameBuffer) {
        int videoFrameWidth = frameBuffer.getWidth();
        int videoFrameHeight = frameBuffer.getHeight();
        if (videoFrameWidth == lastVideoFrameWidth &&
                videoFrameHeight == lastVideoFrameHeight) {
            return;
        }
        lastVideoFrameWidth = videoFrameWidth;
        lastVideoFrameHeight = videoFrameHeight;
        // Fits the frame inside the parent: for a 1920 x 1200 parent (1.6) and a 1920 x 1080 frame
        // (1.78), the width stays 1920 and the height becomes 1080. A 1080 x 1920 frame gives 675
        // x 1200.
        float videoFrameAspect = (float)videoFrameWidth / (float)videoFrameHeight;

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        float aspect = (float)parentWidth / (float)parentHeight;
        ViewGroup.LayoutParams params = getLayoutParams();
        // Aspect ratios within 0.01 of each other fill the whole parent.
        if (Math.abs(videoFrameAspect - aspect) < 0.01) { // все нормально
            params.width = parentWidth;
            params.height = parentHeight;
        } else if (videoFrameAspect > aspect) {
            params.width = parentWidth;
            params.height = (int)((float)parentWidth / videoFrameAspect);
        } else {
            params.width = (int)((float)parentHeight * videoFrameAspect);
            params.height = parentHeight;
        }
        // This runs on the render thread, so the layout change is posted to the activity handler.
        Modules.getActivityHandler().post(() -> setLayoutParams(params));
    }

    public void refresh() {
        invalidate(); // вызовет onDraw()
        if (scene!=null) {
            scene.requestRefresh(); // пусть получатели перерисуют кадры
        }
    }

    public void release() {
        // From here on every callback returns early, and the view leaves the scene's services.
        workFlag = false;
        if (scene!=null) {
            scene.removeService(mainActivityCommon.getVideoScreenRenderer());
        }
        prevScene = null;
        if (sceneLayersDraw != null) {
            sceneLayersDraw.release();
        }
    }
}

package miv.astudio.core.gl.webrtc;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.Surface;

/**
 * One EGL context with at most one surface. Every context the app makes shares its objects with
 * the root context of GlBaseContext, so textures pass from source threads to the scene thread and
 * on to the encoder threads.
 */
public abstract class EglBase {
    /**
     * Held around makeCurrent, swaps and SurfaceTexture.updateTexImage: contexts sharing objects
     * are driven from several threads, and some drivers fail when these calls overlap.
     */
    public static final Object lock = new Object();

    /**
     * A context other EglBase instances can share with.
     */
    public interface Context {
    }

    public static final int EGL_OPENGL_ES2_BIT = 4;
    public static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * RGB 8 bit, usable on a window (view or SurfaceTexture) and on a pbuffer.
     */
    public static final int[] CONFIG_PLAIN = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    /**
     * RGBA 8 bit on a pbuffer: offscreen work that renders into FBO textures.
     */
    public static final int[] CONFIG_PIXEL_RGBA_BUFFER = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    /**
     * RGBA 8 bit on a window that a MediaCodec encoder reads.
     */
    public static final int[] CONFIG_RECORDABLE = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
    };

    /**
     * A null sharedContext makes a root context.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase14Impl(sharedContext == null ? EGL14.EGL_NO_CONTEXT
                : ((EglBase14Impl.Context) sharedContext).getRawContext(), configAttributes);
    }

    public abstract void createSurface(Surface surface);

    public abstract void createSurface(SurfaceTexture surfaceTexture);

    /**
     * A 1×1 pbuffer, so the context can be made current where all drawing goes to FBOs.
     */
    public abstract void createDummyPbufferSurface();

    public abstract Context getEglBaseContext();

    public abstract void makeCurrent();

    public abstract void detachCurrent();

    public abstract void releaseSurface();

    public abstract void release();

    public abstract void swapBuffers();

    /**
     * Stamps the frame with its presentation time first; an encoder surface passes it on as the
     * frame's time (µs = ns / 1000).
     */
    public abstract void swapBuffers(long presentationTimeNs);
}

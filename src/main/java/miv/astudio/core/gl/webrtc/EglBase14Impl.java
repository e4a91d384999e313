/*
 * Holds one EGL14 context on the default display and at most one surface for it. The constructor
 * initialises the display, takes the first config that matches the given attributes, and creates
 * an ES 2 context sharing objects with sharedContext (EGL_NO_CONTEXT for none). A surface must be
 * created before makeCurrent or either swapBuffers, and those throw without one: either a window
 * surface for a Surface or SurfaceTexture, or a 1×1 pbuffer. Context creation, make-current,
 * detach, destroy and swaps all run while holding EglBase.lock.
 */
package miv.astudio.core.gl.webrtc;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

/**
 * EglBase over android.opengl.EGL14 with an OpenGL ES 2 context.
 */
public class EglBase14Impl extends EglBase {
    private final EGLDisplay eglDisplay;
    private final EGLConfig eglConfig;
    /**
     * Set to EGL_NO_CONTEXT by release.
     */
    private EGLContext eglContext;
    /**
     * EGL_NO_SURFACE means there is no surface. Both create methods refuse to replace an existing
     * surface, and releaseSurface resets this field.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Carries the raw EGLContext, so EglBase.create can pass it on as the share context of a new
     * instance.
     */
    public static class Context implements EglBase.Context {
        private final EGLContext egl14Context;

        public Context(EGLContext eglContext) {
            this.egl14Context = eglContext;
        }

        public EGLContext getRawContext() {
            return egl14Context;
        }
    }

    /**
     * EGL14 and eglPresentationTimeANDROID both need API 18.
     */
    public static boolean isEGL14Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public EglBase14Impl(EGLContext sharedContext, int[] configAttributes) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        // eglInitialize writes the major version at index 0 and the minor at index 1; the values
        // are not used afterwards.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        // Only one config is requested, so the first match in EGL's own sort order is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // A true return with zero matches is also treated as a failure, so the count and the array
        // slot are checked as well.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        eglConfig = configs[0];
        // Requests an OpenGL ES 2 client version, whatever config was chosen.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // The context shares objects with contexts that other threads use, so its creation is held
        // under the shared lock.
        synchronized (EglBase.lock) {
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttributes, 0);
        }
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void createSurface(Surface surface) {
        createWindowSurface(surface);
    }

    @Override
    public void createSurface(SurfaceTexture surfaceTexture) {
        createWindowSurface(surfaceTexture);
    }

    /**
     * Shared by both createSurface overloads; eglCreateWindowSurface accepts either a Surface or a
     * SurfaceTexture as the native window.
     */
    private void createWindowSurface(Object nativeWindow) {
        if (nativeWindow == null) {
            throw new IllegalStateException("createSurface: no surface");
        }
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("createSurface: already has a surface");
        }
        int[] surfaceAttributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, nativeWindow, surfaceAttributes, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void createDummyPbufferSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("createDummyPbufferSurface: already has a surface");
        }
        // A 1×1 size is enough, because this surface is only needed to make the context current.
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        // Wraps whatever handle is current at call time; after release the wrapper carries
        // EGL_NO_CONTEXT.
        return new Context(eglContext);
    }

    @Override
    public void makeCurrent() {
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("makeCurrent: no surface");
        }
        synchronized (EglBase.lock) {
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    @Override
    public void detachCurrent() {
        synchronized (EglBase.lock) {
            // Unbinds any context and surface that are current on this thread.
            if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                throw new RuntimeException("eglDetachCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    @Override
    public void releaseSurface() {
        // Does nothing when there is no surface, so release can call it after releaseSurface.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Frees the surface and the context and gives up this thread's EGL state. The display stays
     * initialised: the other contexts of the app live on it.
     */
    @Override
    public void release() {
        // The surface is destroyed first. EGL defers freeing a surface that is still current until
        // detachCurrent below unbinds it.
        releaseSurface();
        detachCurrent();
        synchronized (EglBase.lock) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        // Frees this thread's per-thread EGL state.
        EGL14.eglReleaseThread();
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    @Override
    public void swapBuffers() {
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("swapBuffers: no surface");
        }
        synchronized (EglBase.lock) {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }

    @Override
    public void swapBuffers(long presentationTimeNs) {
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("swapBuffers: no surface");
        }
        synchronized (EglBase.lock) {
            // The timestamp is attached to the frame that the next swap queues, so both calls sit
            // inside one lock hold.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTimeNs);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }
}

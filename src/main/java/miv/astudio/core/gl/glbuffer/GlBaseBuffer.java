/*
 * Base for GL render targets. It holds an optional EGL context, the current FrameBuffer and a
 * one-shot restart flag. start rebuilds the target only when the size changes, calling stop and
 * then restart. Subclasses override restart to build the real buffer and then call super to raise
 * the flag, which isRestarted reports once and clears. bind, unbind and getInitTransformMatrix are
 * empty hooks for subclasses. requestUpdate forwards to the callback if one is set.
 */
package miv.astudio.core.gl.glbuffer;

import android.opengl.GLES20;

import miv.astudio.base.Modules;
import miv.astudio.common.calls.Call;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.sources.frame.FrameBuffer;

public class GlBaseBuffer {
    protected EglBase eglBase;
    protected final String tag;
    protected FrameBuffer frameBuffer;
    protected boolean restartFlag;
    /**
     * The cached color 0 matches the zero-initialized clear components, so clear(0) needs no
     * recompute on first use.
     */
    private int lastClearColor = 0;
    private float clearRed, clearGreen, clearBlue, clearAlpha;
    private Call updateRequestCallback;
    /**
     * Read by GlFrameBuffer.stop to choose between parking and immediate release.
     */
    protected boolean delayClosedFlag = true;

    public GlBaseBuffer(String tag, int[] config, boolean initEGL) {
        this.tag = tag;
        if (initEGL)
            eglBase = EglBase.create(Modules.getModule(GlBaseContext.class).getAppGLContext(), config);
    }

    public void setUpdateRequestCallback(Call callback) {
        updateRequestCallback = callback;
    }

    public void disableDelayClosed() {
        delayClosedFlag = false;
    }

    /**
     * Always returns the texture-backed subclass.
     */
    public static GlBaseBuffer create(String tag, boolean initEGL) {
        return new GlFrameBuffer(tag, initEGL);
    }

    protected void restart(int width, int height) {
        restartFlag = true;
    }

    public void start(int width, int height) {
        // Rebuilds when no buffer exists or when either dimension differs. A same-size call does
        // nothing.
        if (frameBuffer == null || frameBuffer.getWidth() != width || frameBuffer.getHeight() != height) {
            stop();
            restart(width, height);
        }
    }

    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }

    public boolean isStopped() {
        return frameBuffer == null;
    }

    public void stop() {
        if (frameBuffer != null) {
            frameBuffer.close();
            frameBuffer = null;
        }
    }

    public void clear(int _color) {
        if (lastClearColor != _color) {
            lastClearColor = _color;
            // Unpacks ARGB channels. For example, 0xFF336699 gives red 0.2, green 0.4, blue 0.6
            // and alpha 1.
            clearRed = (_color >> 16 & 0xff) / 255f;
            clearGreen = (_color >> 8 & 0xff) / 255f;
            clearBlue = (_color & 0xff) / 255f;
            clearAlpha = (_color >> 24 & 0xff) / 255f;
        }
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void swapBuffers() {
        eglBase.swapBuffers();
    }

    /**
     * Stops the target before tearing down EGL.
     */
    public void release() {
        stop();
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    public void clear() {
        clear(0);
    }

    public void requestUpdate() {
        if (updateRequestCallback != null)
            updateRequestCallback.back();
    }

    public void bind() {
    }

    public float[] getInitTransformMatrix() {
        return null;
    }

    public void unbind() {
    }

    /**
     * Returns true only once per restart, because it clears the flag.
     */
    public boolean isRestarted() {
        if (!restartFlag) return false;
        restartFlag = false;
        return true;
    }
}

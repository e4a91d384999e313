/*
 * Off-screen render target backed by a GL texture framebuffer, with its own EGL context on a dummy
 * pbuffer when initEGL is set. restart creates the texture framebuffer, wraps it in a FrameBuffer
 * and binds it. By default, stop parks the old pair instead of freeing it. The parked pair is
 * freed on the next stop, by swapBuffers once 0.5 s have passed, or in release. After
 * disableDelayClosed, stop frees at once.
 */
package miv.astudio.core.gl.glbuffer;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Build;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.core.gl.webrtc.GlTextureFrameBuffer;
import miv.astudio.core.gl.webrtc.RendererCommon;
import miv.astudio.modules.sources.frame.FrameBuffer;

public class GlFrameBuffer extends GlBaseBuffer {
    private static final String TAG = "GlFrameBuffer";
    private GlTextureFrameBuffer textureFrameBuffer;

    /**
     * Holds at most one parked pair; a new park frees the previous one first.
     */
    private GlTextureFrameBuffer delayClosedTextureFrameBuffer;
    private FrameBuffer delayClosedFrameBuffer;
    private long delayClosedTick, delayClosedCreateBufferTick;
    private long createBufferTick;

    public GlFrameBuffer(String tag, boolean initEGL) {
        super(tag, EglBase.CONFIG_PIXEL_RGBA_BUFFER, initEGL);
        if (initEGL) {
            // A dummy pbuffer lets the context become current without a window surface.
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();
        }
    }

    @Override
    protected void restart(int width, int height) {
        textureFrameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
        textureFrameBuffer.setSize(width, height);
        frameBuffer = new FrameBuffer(this, false, textureFrameBuffer.getTextureId(), width, height, getInitTransformMatrix());
        // Leaves later drawing aimed at the new texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureFrameBuffer.getFrameBufferId());
        createBufferTick = System.nanoTime();
        super.restart(width, height);
    }

    @Override
    public float[] getInitTransformMatrix() {
        return RendererCommon.convertMatrixFromAndroidGraphicsMatrix(new Matrix());
    }

    @Override
    public void stop() {
        if (textureFrameBuffer != null) {
            // The framebuffer is unbound before the old one is parked or freed.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (delayClosedFlag) {
                releaseDelayClosedObject();
                delayClosedTextureFrameBuffer = textureFrameBuffer;
                delayClosedFrameBuffer = frameBuffer;
                delayClosedCreateBufferTick = createBufferTick;
                textureFrameBuffer = null;
                frameBuffer = null;
                delayClosedTick = System.nanoTime();
            } else {
                // Freed under the FrameBuffer's lock, the same object that
                // releaseDelayClosedObject locks.
                synchronized (frameBuffer) {
                    textureFrameBuffer.release();
                    textureFrameBuffer = null;
                    super.stop();
                }
            }
        } else {
            super.stop();
        }
    }

    @Override
    public void bind() {
        if (textureFrameBuffer != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureFrameBuffer.getFrameBufferId());
        } else {
            L.e(TAG, "textureFrameBuffer == null");
        }
    }

    @Override
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void releaseDelayClosedObject() {
        if (delayClosedTextureFrameBuffer != null) {
            // The wrapper is closed before the sleep, and the GL objects are freed after it.
            synchronized (delayClosedFrameBuffer) {
                delayClosedFrameBuffer.close();
            }
            // For a buffer younger than 1 s, this blocks the calling thread for 100 ms below API
            // 26 or 10 ms from API 26 on.
            if (System.nanoTime() - delayClosedCreateBufferTick < 1_000_000_000) {
                // short pause before releasing a buffer created less than a second ago
                ThreadEx.sleep(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 100 : 10);
            }
            synchronized (delayClosedFrameBuffer) {
                delayClosedTextureFrameBuffer.release();
                delayClosedTextureFrameBuffer = null;
                delayClosedFrameBuffer = null;
            }
        }
        // Zero disables the age check in swapBuffers until the next park.
        delayClosedTick = 0;
    }

    @Override
    public void swapBuffers() {
        // Unbinds so that the swap acts on the default framebuffer.
        unbind();
        super.swapBuffers();
        // A parked pair is freed on the first swap more than 0.5 s (5×10^8 ns) after parking.
        if (delayClosedTick != 0 && System.nanoTime() - delayClosedTick > 0.5 * 1_000_000_000L) {
            releaseDelayClosedObject();
        }
    }

    @Override
    public void release() {
        // The parked pair is freed before super.release tears down the EGL context.
        releaseDelayClosedObject();
        super.release();
    }
}

/*
 * Render target fed by a SurfaceTexture tied to an external OES texture, so producers can push
 * frames into it. restart makes the GL context current on a dummy pbuffer when it owns EGL, then
 * switches the EGL surface to the SurfaceTexture. The frame-available listener latches each frame
 * and copies its transform into the FrameBuffer's matrix. stop silences the listener, detaches
 * EGL, hands the SurfaceTexture to DeferredCloser and deletes the texture.
 */
package miv.astudio.core.gl.glbuffer;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.gl.utils.GlBase;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.core.gl.webrtc.GlUtil;
import miv.astudio.core.gl.webrtc.RendererCommon;
import miv.astudio.modules.sources.frame.FrameBuffer;

public class GlSurfaceBuffer extends GlBaseBuffer {
    /**
     * Volatile because the listener compares against it on the callback thread.
     */
    private volatile SurfaceTexture surfaceTexture;
    private int textureId;
    private final boolean initEGLFlag;
    /**
     * Skipping the first frame's transform keeps the initial flip matrix for that frame.
     */
    private boolean firstFrameFlag = true;

    public GlSurfaceBuffer(String tag, boolean initEGL) {
        super(tag, EglBase.CONFIG_PLAIN, initEGL);
        initEGLFlag = initEGL;
    }

    @Override
    public void restart(int width, int height) {
        // A dummy pbuffer lets the context become current so the texture can be generated.
        if (initEGLFlag) {
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();
        }
        textureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // The dummy surface is dropped before an EGL surface is created on the SurfaceTexture.
        if (eglBase != null) {
            eglBase.releaseSurface();
            eglBase.detachCurrent();
        }
        surfaceTexture = new SurfaceTexture(textureId);
        frameBuffer = new FrameBuffer(this, true, textureId, width, height, getInitTransformMatrix());
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
            try {
                // Ignores callbacks from a SurfaceTexture that stop has already replaced.
                if (this.surfaceTexture == surfaceTexture) {
                    if (!firstFrameFlag) {
                        surfaceTexture.getTransformMatrix(frameBuffer.getTransformMatrix());
                    } else {
                        firstFrameFlag = false;
                    }
                    GlBase.updateTexImage(surfaceTexture);
                }
            } catch (Exception ignored) {
            }
        });

        if (eglBase != null) {
            eglBase.createSurface(surfaceTexture);
            eglBase.makeCurrent();
        }

        // Latches any frame already queued before the first callback.
        GlBase.updateTexImage(surfaceTexture);
        super.restart(width, height);
    }

    @Override
    public float[] getInitTransformMatrix() {
        // Flips y around the center, mapping y to 1 − y; for example, 0.25 becomes 0.75.
        Matrix m = new Matrix();
        m.preTranslate(0.5f, 0.5f);
        m.preScale(1f, -1f);
        m.preTranslate(-0.5f, -0.5f);
        return RendererCommon.convertMatrixFromAndroidGraphicsMatrix(m);
    }

    @Override
    public void stop() {
        if (surfaceTexture != null) {
            // Teardown runs under the FrameBuffer's lock.
            synchronized (frameBuffer) {
                firstFrameFlag = true;
                // An empty listener stops further texture updates.
                surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
                });

                if (eglBase != null) {
                    eglBase.releaseSurface();
                    eglBase.detachCurrent();
                }
                // the SurfaceTexture is released later, not right away
                new DeferredCloser(surfaceTexture);

                surfaceTexture = null;
                int[] textures = new int[]{textureId};
                GLES20.glDeleteTextures(1, textures, 0);
                // -1 marks that no texture is held.
                textureId = -1;
                super.stop();
            }
        } else {
            super.stop();
        }
    }

    /**
     * Delay 1 second release SurfaceTexture.
     */
    private static class DeferredCloser implements Runnable {
        private final SurfaceTexture surfaceTexture;

        public DeferredCloser(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
            // The constructor schedules its own release, so creating the object is all that stop
            // needs to do.
            ThreadEx.startDelay("DeferredCloser", 1000, this);
        }

        @Override
        public void run() {
            surfaceTexture.release();
        }
    }
}

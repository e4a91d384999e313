/*
 * Wraps a SurfaceTexture backed by an OES external texture and forwards each new frame to a
 * listener on a given handler thread. It must be built on that thread, which is assumed to hold
 * the GL context. The frame callback updates the texture image and skips the first frame. It reads
 * the transform matrix once, then calls `onFrame` with the timestamp directly or by posting to the
 * handler. Errors are reported through the error callback instead of being thrown. `release` sets
 * a quitting flag, which makes later frame callbacks return at once.
 */
package miv.astudio.core.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;

import miv.astudio.common.L;
import miv.astudio.common.calls.CallStr;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.gl.utils.GlBase;
import miv.astudio.core.gl.webrtc.GlUtil;

//OpenGLES20

public class GlSurfaceTextureHelper {
    private static final String TAG = "GlSurfaceTextureHelper";
    private final int oesTextureId;
    private final SurfaceTexture surfaceTexture;
    private boolean isQuitting;
    private boolean firstFrameFlag = true;
    private float[] transformMatrix = null;
    public interface OnFrameListener {

        void onFrame(final long tick, final int oesTextureId, final float[] transformMatrix, final GlSurfaceTextureHelper surfaceTextureHelper)
                throws Exception;
    }

    public GlSurfaceTextureHelper(final MessagesHandler handler, int width,  int height,
                                  final OnFrameListener frameListener, final CallStr errorCallback) {
        // The texture and later `updateTexImage` calls depend on this thread's GL context, hence
        // the thread check.
        if (handler.getHandler().getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException(
                    "GlSurfaceTextureHelper must be created on the handler thread");
        }

        oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // Sets the size of buffers that producers writing into this SurfaceTexture will get.
        surfaceTexture.setDefaultBufferSize(width, height);
        setOnFrameAvailableListener(surfaceTexture, surfaceTexture -> {
            try {
                // Frames arriving after `release` are dropped before touching the deleted texture.
                if (isQuitting) {
                    return;
                }
                GlBase.updateTexImage(surfaceTexture);
                if (firstFrameFlag) {// skip the first frame
                    firstFrameFlag = false;
                    return;
                }
                // The matrix is fetched on the first forwarded frame and reused, so later changes
                // are not picked up.
                if (null == transformMatrix) {// transform matrix is read once
                    transformMatrix = new float[16];
                    surfaceTexture.getTransformMatrix(transformMatrix);
                }

                final long timestampNs = surfaceTexture.getTimestamp();
                // Below API 21 the listener has no handler and may run on another thread, so the
                // frame is re-posted to the handler thread.
                if (handler.getHandler().getLooper().getThread() != Thread.currentThread()) {
                    handler.post(new Runnable() {

                        public void run() {
                            try {
                                frameListener.onFrame(timestampNs, oesTextureId, transformMatrix, GlSurfaceTextureHelper.this);
                            } catch (Exception err) {
                                errorCallback.back(TAG + " onFrame " + err);
                            }
                        }
                    });
                } else {
                    frameListener.onFrame(timestampNs, oesTextureId, transformMatrix, GlSurfaceTextureHelper.this);
                }
            } catch (Exception err) {
                errorCallback.back(TAG + " OnFrameAvailableListener " + err);
            }
        }, handler.getHandler());

        // Consumes any frame already queued when the texture was created.
        GlBase.updateTexImage(surfaceTexture);
    }

    private static void setOnFrameAvailableListener(SurfaceTexture surfaceTexture, SurfaceTexture.OnFrameAvailableListener listener,
                                                    Handler handler) {
        // The handler overload exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            surfaceTexture.setOnFrameAvailableListener(listener, handler);
        } else {
            surfaceTexture.setOnFrameAvailableListener(listener);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    public void release() {
        try {
            // Makes `release` idempotent: a second call does nothing.
            if (isQuitting) {
                return;
            }
             isQuitting = true;
            GLES20.glDeleteTextures(1, new int[] {oesTextureId }, 0);
            surfaceTexture.release();
        } catch (final Exception err) {
            L.e(TAG, "release", err);
        }
    }
}

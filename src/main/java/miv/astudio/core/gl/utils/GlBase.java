package miv.astudio.core.gl.utils;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import miv.astudio.common.L;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.core.gl.webrtc.EglBase14Impl;

/**
 * GL calls shared by the drawers, and the EGL config of encoder surfaces.
 */
public class GlBase {
    private static final String TAG = "GlBase";

    /**
     * Called once from A.onCreate before any GL work. The GL state itself is per context and
     * needs no setup here; this records whether EGL14 is there at all.
     */
    public static void init() {
        L.i(TAG, "EGL14 supported: " + EglBase14Impl.isEGL14Supported());
    }

    public static void useProgram(int program) {
        GLES20.glUseProgram(program);
    }

    /**
     * Latches the newest image under the lock that EglBase holds around makeCurrent and swaps.
     */
    public static void updateTexImage(SurfaceTexture surfaceTexture) {
        synchronized (EglBase.lock) {
            surfaceTexture.updateTexImage();
        }
    }

    /**
     * Config for the window surface on a MediaCodec input Surface (EGL_RECORDABLE_ANDROID).
     */
    public static int[] getRecordConfig() {
        return EglBase.CONFIG_RECORDABLE;
    }
}

package miv.astudio.core.gl.webrtc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Texture and error helpers; all need a current GL context.
 */
public class GlUtil {
    /**
     * Throws when GL reports an error, naming the operation that preceded it.
     */
    public static void checkGLError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": GLES20 error 0x" + Integer.toHexString(error));
        }
    }

    /**
     * A new texture with linear filtering and clamped edges. It is left bound to target, so an
     * upload can follow at once.
     */
    public static int generateTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGLError("generateTexture");
        return textureId;
    }

    /**
     * Uploads the bitmap into a new 2D texture. The bitmap's first row lands at t = 0.
     */
    public static int load(Bitmap bitmap) {
        int textureId = generateTexture(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGLError("load");
        return textureId;
    }

    public static void realiseTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * Always a new bitmap, upside down; the source is left as it is.
     */
    public static Bitmap flipVerticalBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(1f, -1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }
}

package miv.astudio.core.gl.webrtc;

import android.graphics.Matrix;

/**
 * Converts between android.graphics.Matrix (3×3, acting on (x, y, 1)) and the 4×4 column-major
 * texture matrices the GL drawers apply to (u, v, 0, 1). z passes through unchanged.
 */
public class RendererCommon {
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // Column-major: element (row r, column c) is at c * 4 + r.
        return new float[]{
                v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], 0, v[Matrix.MPERSP_0],
                v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], 0, v[Matrix.MPERSP_1],
                0, 0, 1, 0,
                v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], 0, v[Matrix.MPERSP_2],
        };
    }

    /**
     * The inverse of convertMatrixFromAndroidGraphicsMatrix; the z row and column are dropped.
     */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
        float[] v = {
                m[0], m[4], m[12],
                m[1], m[5], m[13],
                m[3], m[7], m[15],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(v);
        return matrix;
    }
}

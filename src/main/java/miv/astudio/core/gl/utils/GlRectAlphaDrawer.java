package miv.astudio.core.gl.utils;

import android.opengl.GLES20;

/**
 * GlRectDrawer with a fade: the texture's alpha is multiplied by alpha (0..1) and the result is
 * blended over what is already drawn. The target keeps a straight alpha, so the frame can be
 * blended again further on.
 */
public class GlRectAlphaDrawer extends GlRectDrawer {
    private static final String FRAGMENT_RGB_ALPHA =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D uSampler;\n"
            + "uniform float uAlpha;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(uSampler, vTextureCoord);\n"
            + "  gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n"
            + "}\n";

    public void drawRgb(int textureId, float[] texMatrix, int x, int y, int width, int height, float alpha) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawRect(FRAGMENT_RGB_ALPHA, GLES20.GL_TEXTURE_2D, textureId, texMatrix, x, y, width, height, alpha);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

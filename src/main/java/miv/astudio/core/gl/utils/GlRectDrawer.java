/*
 * Draws a texture stretched over a viewport rectangle, using one shared vertex shader and a
 * fragment shader chosen per texture kind: 2D, external OES, or a subclass's own. Each fragment
 * source gets its own compiled Program, built lazily in drawRect and cached by source text until
 * release(). draw(FrameBuffer) picks OES or 2D from the frame and combines an optional caller
 * matrix with the frame's transform before handing off to drawRect, which binds unit 0, sets the
 * viewport and draws a four-vertex strip.
 */
package miv.astudio.core.gl.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import miv.astudio.modules.sources.frame.FrameBuffer;

/**
 * Draws a texture as a rectangle filling the viewport (x, y, width, height), which it sets itself.
 * The texture matrix maps the rectangle's texture coordinates (0..1, origin bottom left) into the
 * texture. Blending is left to the callers. The programs are built on first use, on the thread
 * whose context is current; release() on the same thread.
 */
public class GlRectDrawer {
    /**
     * aTextureCoord is filled out to a vec4 with z = 0 and w = 1 from the two floats supplied, so
     * the translation column of uTexMatrix takes effect.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    public static final String FRAGMENT_RGB =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D uSampler;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uSampler, vTextureCoord);\n"
            + "}\n";

    /**
     * Needed for GL_TEXTURE_EXTERNAL_OES textures such as those fed by a SurfaceTexture; a
     * sampler2D cannot read them.
     */
    private static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES uSampler;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uSampler, vTextureCoord);\n"
            + "}\n";

    /**
     * Triangle strip over the whole viewport: bottom left, bottom right, top left, top right.
     */
    private static final FloatBuffer RECT_VERTICES = floatBuffer(new float[]{
            -1, -1,
            1, -1,
            -1, 1,
            1, 1,
    });

    /**
     * Paired by index with RECT_VERTICES, so texture point (0, 0) lands at the bottom left corner
     * of the viewport before the matrix is applied.
     */
    private static final FloatBuffer RECT_TEXTURE_COORDS = floatBuffer(new float[]{
            0, 0,
            1, 0,
            0, 1,
            1, 1,
    });

    /**
     * Keyed by fragment source text; String equality is by content, so each distinct shader is
     * compiled once per drawer.
     */
    private final HashMap<String, Program> programs = new HashMap<>();
    /**
     * Scratch result for draw, overwritten on every call that passes a texMatrix.
     */
    private final float[] texMatrixProduct = new float[16];

    protected static class Program {
        final GlShader shader;
        final int aPosition;
        final int aTextureCoord;
        final int uTexMatrix;
        final int uSampler;
        /**
         * -1 when the fragment shader has no uAlpha.
         */
        final int uAlpha;

        Program(String fragmentSource) {
            shader = new GlShader(VERTEX_SHADER, fragmentSource);
            int program = shader.getProgram();
            aPosition = GLES20.glGetAttribLocation(program, "aPosition");
            aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
            uSampler = GLES20.glGetUniformLocation(program, "uSampler");
            // glGetUniformLocation returns -1 for a uniform the program does not declare, as with
            // FRAGMENT_RGB and FRAGMENT_OES.
            uAlpha = GLES20.glGetUniformLocation(program, "uAlpha");
        }
    }

    private static FloatBuffer floatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /**
     * Draws a frame's texture through the OES or the 2D program, as the frame says. A given
     * texMatrix applies before the frame's own transform; null uses the frame's transform alone.
     */
    public void draw(FrameBuffer frameBuffer, float[] texMatrix, int x, int y, int width, int height) {
        float[] matrix = frameBuffer.getTransformMatrix();
        if (texMatrix != null) {
            // multiplyMM computes matrix × texMatrix, so a coordinate v maps to
            // matrix(texMatrix(v)): the caller's matrix acts first, then the frame's transform.
            Matrix.multiplyMM(texMatrixProduct, 0, matrix, 0, texMatrix, 0);
            matrix = texMatrixProduct;
        }
        if (frameBuffer.isOES()) {
            drawOes(frameBuffer.getTextureId(), matrix, x, y, width, height);
        } else {
            drawRgb(frameBuffer.getTextureId(), matrix, x, y, width, height);
        }
    }

    public void drawOes(int oesTextureId, float[] texMatrix, int x, int y, int width, int height) {
        drawRect(FRAGMENT_OES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, texMatrix, x, y, width, height, 1f);
    }

    public void drawRgb(int textureId, float[] texMatrix, int x, int y, int width, int height) {
        drawRect(FRAGMENT_RGB, GLES20.GL_TEXTURE_2D, textureId, texMatrix, x, y, width, height, 1f);
    }

    protected void drawRect(String fragmentSource, int target, int textureId, float[] texMatrix,
                            int x, int y, int width, int height, float alpha) {
        // Built on first use under whatever context is current, so later draws and release need
        // that same context.
        Program program = programs.get(fragmentSource);
        if (program == null) {
            program = new Program(fragmentSource);
            programs.put(fragmentSource, program);
        }
        GlBase.useProgram(program.shader.getProgram());

        // transpose is false because the array is column-major, as android.opengl.Matrix produces.
        GLES20.glUniformMatrix4fv(program.uTexMatrix, 1, false, texMatrix, 0);
        // Skipped for shaders without uAlpha, so the alpha argument has no effect for drawOes and
        // the base drawRgb.
        if (program.uAlpha != -1) {
            GLES20.glUniform1f(program.uAlpha, alpha);
        }
        // The sampler reads unit 0, the unit activated just before the texture is bound below.
        GLES20.glUniform1i(program.uSampler, 0);

        GLES20.glEnableVertexAttribArray(program.aPosition);
        GLES20.glVertexAttribPointer(program.aPosition, 2, GLES20.GL_FLOAT, false, 0, RECT_VERTICES);
        GLES20.glEnableVertexAttribArray(program.aTextureCoord);
        GLES20.glVertexAttribPointer(program.aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, RECT_TEXTURE_COORDS);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // The strip covers the whole viewport, so the viewport alone places and sizes the
        // rectangle; (0, 0, 640, 360) fills the lower left 640x360 pixels of the target.
        GLES20.glViewport(x, y, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding leaves no texture on unit 0 for the next draw, whichever target was used.
        GLES20.glBindTexture(target, 0);

        GLES20.glDisableVertexAttribArray(program.aPosition);
        GLES20.glDisableVertexAttribArray(program.aTextureCoord);
    }

    public void release() {
        for (Program program : programs.values()) {
            program.shader.release();
        }
        // Cleared so a later draw compiles fresh programs instead of reusing released ones.
        programs.clear();
    }
}

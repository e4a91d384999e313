package miv.astudio.core.gl.stamp;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;

import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.gl.utils.GlShader;
import miv.astudio.core.gl.webrtc.GlUtil;

/**
 * Draws text lines from a glyph atlas: chars.size() cells of equal width side by side, the glyph
 * of chars[i] in cell i, one atlas pixel to one viewport pixel. Every char, the space included,
 * advances by one cell; the space and chars missing from the atlas draw nothing. Lines sit at
 * the top left of the viewport, a quarter cell height in from both edges. The caller makes the
 * program current (getProgram) and sets the viewport and the blending.
 */
public class GlTextRender {
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "  vTextureCoord = aTextureCoord;\n"
            + "}\n";

    private GlShader shader;
    private int aPosition, aTextureCoord, uSampler;
    private int textureId = -1;
    private int viewportWidth, viewportHeight;
    private int cellWidth, cellHeight, cellCount;
    private int margin;
    private final HashMap<Character, Integer> cells = new HashMap<>();

    public void create(int viewportWidth, int viewportHeight, Bitmap atlas, List<Short> chars) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        cellCount = chars.size();
        cellWidth = atlas.getWidth() / cellCount;
        cellHeight = atlas.getHeight();
        margin = cellHeight / 4;
        int i = 0;
        for (Short ch : chars) {
            cells.put((char) ch.shortValue(), i++);
        }

        shader = new GlShader(VERTEX_SHADER, GlRectDrawer.FRAGMENT_RGB);
        int program = shader.getProgram();
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        uSampler = GLES20.glGetUniformLocation(program, "uSampler");
        textureId = GlUtil.load(atlas);
    }

    public int getProgram() {
        return shader.getProgram();
    }

    /**
     * The line starts xOffset px right of the left margin, so a second object built with the
     * first one's width follows it on the same line.
     */
    public GlTextObject buildTextObject(String text, float xOffset) {
        int glyphs = 0;
        for (int i = 0; i < text.length(); i++) {
            if (cells.containsKey(text.charAt(i))) glyphs++;
        }
        float[] positions = new float[glyphs * 12];
        float[] textureCoords = new float[glyphs * 12];
        float top = margin;
        float bottom = margin + cellHeight;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            Integer cell = cells.get(text.charAt(i));
            if (cell == null) continue;
            float left = margin + xOffset + i * cellWidth;
            float right = left + cellWidth;
            putQuad(positions, n, toX(left), toY(top), toX(right), toY(bottom));
            // The atlas' first row is at t = 0: the top of the glyph.
            putQuad(textureCoords, n, (float) cell / cellCount, 0f, (float) (cell + 1) / cellCount, 1f);
            n += 12;
        }
        return new GlTextObject(floatBuffer(positions), floatBuffer(textureCoords), glyphs * 6,
                text.length() * cellWidth);
    }

    public void draw(GlTextObject textObject) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uSampler, 0);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, textObject.positions);
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textObject.textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, textObject.vertexCount);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        if (shader != null) {
            shader.release();
            shader = null;
        }
        if (textureId != -1) {
            GlUtil.realiseTexture(textureId);
            textureId = -1;
        }
    }

    private float toX(float px) {
        return px * 2f / viewportWidth - 1f;
    }

    /**
     * px counts down from the top edge.
     */
    private float toY(float px) {
        return 1f - px * 2f / viewportHeight;
    }

    /**
     * Two triangles (left top, left bottom, right top) and (right top, left bottom, right bottom).
     */
    private static void putQuad(float[] a, int at, float x0, float y0, float x1, float y1) {
        float[] quad = {x0, y0, x0, y1, x1, y0, x1, y0, x0, y1, x1, y1};
        System.arraycopy(quad, 0, a, at, quad.length);
    }

    private static FloatBuffer floatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }
}

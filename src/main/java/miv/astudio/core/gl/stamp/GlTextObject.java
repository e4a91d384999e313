package miv.astudio.core.gl.stamp;

import java.nio.FloatBuffer;

/**
 * The geometry of one text line built by GlTextRender: two triangles per glyph, positions in
 * normalized device coordinates and texture coordinates into the glyph atlas.
 */
public class GlTextObject {
    final FloatBuffer positions;
    final FloatBuffer textureCoords;
    final int vertexCount;
    private final float width;

    GlTextObject(FloatBuffer positions, FloatBuffer textureCoords, int vertexCount, float width) {
        this.positions = positions;
        this.textureCoords = textureCoords;
        this.vertexCount = vertexCount;
        this.width = width;
    }

    /**
     * The advance of the whole text in px, without the offset it was built at.
     */
    public float getWidth() {
        return width;
    }
}

/*
 * Robolectric tests for three pieces of the GL code. The first checks that converting an
 * android.graphics.Matrix to a GL 4x4 float matrix and back maps points the same as the original.
 * The second checks the vertex and texture arrays GlTextRender builds over a glyph atlas bitmap.
 * The third checks that VideoFilter gives no drawer when its fragment shader fails to compile. The
 * CompilingGLES20 shadow makes that failure possible: it stores each shader's source and reports
 * its compile status from that source.
 */
package miv.astudio.core.gl.stamp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import miv.astudio.core.decor.filters.VideoFilter;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.core.gl.webrtc.RendererCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GlTest {

    /** GLES20 whose compiler rejects a shader holding the GLSL #error directive, as a driver does. */
    @Implements(GLES20.class)
    public static class CompilingGLES20 extends ShadowGLES20 {
        /**
         * Keyed by shader handle; glShaderSource fills it and glGetShaderiv reads it, so a shader
         * must get its source before its status is queried.
         */
        private static final HashMap<Integer, String> sources = new HashMap<>();

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            sources.put(shader, source);
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            // Answers any queried pname the same way, so a source containing #error reads as a
            // failed compile.
            params[offset] = sources.get(shader).contains("#error") ? GLES20.GL_FALSE : GLES20.GL_TRUE;
        }
    }

    @Test
    public void matrixConversionMapsPointsLikeAndroidMatrix() {
        // The pre-calls apply in reverse order to a point, so the last one runs first: (0,0)
        // becomes (-0.5,-0.25), then (0.5,-0.125), then rotated 90 degrees (0.125,0.5), then
        // (0.625,1.0).
        Matrix m = new Matrix();
        m.preTranslate(0.5f, 0.5f);
        m.preRotate(90);
        m.preScale(-1f, 0.5f);
        m.preTranslate(-0.5f, -0.25f);
        float[] gl = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(m);
        Matrix back = RendererCommon.convertMatrixToAndroidGraphicsMatrix(gl);
        // Three points that are not on one line fix an affine map completely.
        for (float[] p : new float[][]{{0, 0}, {1, 0}, {0.25f, 0.75f}}) {
            float[] expected = p.clone();
            m.mapPoints(expected);
            float[] out = new float[4];
            // The point is given z 0 and w 1, and the result is divided by w below.
            android.opengl.Matrix.multiplyMV(out, 0, gl, 0, new float[]{p[0], p[1], 0, 1}, 0);
            float[] roundTrip = p.clone();
            back.mapPoints(roundTrip);
            for (int i = 0; i < 2; i++) {
                assertEquals(expected[i], out[i] / out[3], 1e-5);
                assertEquals(expected[i], roundTrip[i], 1e-5);
            }
        }
    }

    /** The two calls TimestampImpl makes: the main text at 0, then the fraction at the main width. */
    @Test
    public void textGeometryPlacesFractionAfterMainText() {
        // The 13 atlas cells are 20 px wide in a 260x40 bitmap.
        String atlasChars = "0123456789.:-";
        List<Short> chars = new ArrayList<>();
        for (char c : atlasChars.toCharArray()) chars.add((short) c);
        int cell = 20, height = 40, vw = 800, vh = 400;
        GlTextRender render = new GlTextRender();
        render.create(vw, vh, Bitmap.createBitmap(cell * chars.size(), height, Bitmap.Config.ARGB_8888), chars);

        GlTextObject main = render.buildTextObject("24-01-31 12:34:5", 0);
        assertEquals(16 * cell, main.getWidth(), 0);
        // There are 15 drawn glyphs with 6 vertices each, which is two triangles per glyph.
        assertEquals(15 * 6, main.vertexCount); // the space draws nothing
        int margin = height / 4;
        // glyph i starts i cells right of the margin; the space still takes its cell ('1' of "12" is glyph 8, char 9)
        assertEquals(margin * 2f / vw - 1, main.positions.get(0), 1e-6);
        // Each glyph holds 12 position floats (6 vertices x 2), so index 96 is glyph 8's first x:
        // (10+180)*2/800-1 = -0.525.
        assertEquals((margin + 9 * cell) * 2f / vw - 1, main.positions.get(8 * 12), 1e-6);
        // The top edge is 1-10*2/400 = 0.95; index 3 is the second vertex's y, the bottom edge at
        // 0.75.
        assertEquals(1 - margin * 2f / vh, main.positions.get(1), 1e-6);
        assertEquals(1 - (margin + height) * 2f / vh, main.positions.get(3), 1e-6);
        // texture coordinates pick the glyph's cell: '2' is cell 2 of 13
        assertEquals(2f / 13, main.textureCoords.get(0), 1e-6);
        assertEquals(3f / 13, main.textureCoords.get(4), 1e-6);

        GlTextObject fraction = render.buildTextObject("6.78", main.getWidth());
        assertEquals(4 * 6, fraction.vertexCount);
        // Float 4 of glyph 14 (the final '5') is its right x, matching the texture u at index 4
        // being the cell's right edge.
        float mainRight = main.positions.get(14 * 12 + 4);
        assertEquals(mainRight, fraction.positions.get(0), 1e-6);
        render.release();
    }

    @Test
    @Config(shadows = CompilingGLES20.class)
    public void filterWhoseShaderFailsIsSkipped() {
        String good = "//id t_good; //name Good;\n//FRAGMENT\nvoid main() { gl_FragColor = texture2D(uSampler, vTextureCoord); }";
        String bad = "//id t_bad; //name Bad;\n//FRAGMENT\n#error broken\nvoid main() { gl_FragColor = vec4(1.0); }";
        assertNotNull(new VideoFilter(good, null).createGlEffectDrawer(new VideoFilterCfg("t_good")));
        assertNull(new VideoFilter(bad, null).createGlEffectDrawer(new VideoFilterCfg("t_bad")));
    }
}

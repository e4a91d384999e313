/*
 * Renders one video filter pass: a full-screen quad drawn with a prepared shader program, sampling
 * a frame buffer texture. The constructor resolves attribute and uniform locations and builds the
 * vertex buffer. It then caches uniform values from the filter config. Each `draw` refreshes that
 * cache only when the config's update tick has changed, and uploads each uniform according to its
 * declared type. `needUpdate` tells the caller whether a redraw is due, either because the config
 * changed or because a "time" uniform animates. All GLES20 calls need the GL context current on
 * the calling thread.
 */
package miv.astudio.core.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import miv.astudio.common.L;
import miv.astudio.core.decor.filters.UniformParam;
import miv.astudio.core.decor.filters.VideoFilter;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.core.gl.utils.GlBase;
import miv.astudio.core.gl.utils.GlShader;
import miv.astudio.core.gl.webrtc.GlUtil;
import miv.astudio.modules.sources.frame.FrameBuffer;

//OpenGLES20
public class GlFilterDrawer {

    private static final String TAG = "GlEffectDrawer";

    /**
     * Each vertex holds 5 floats (x, y, z, u, v), so the stride is 20 bytes.
     */
    private static final int FLOAT_SIZE_BYTES = 4;               // 4 bytes per float
    private static final int SQUARE_VERTEX_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int SQUARE_VERTEX_DATA_POS_OFFSET = 0;
    /**
     * Offsets count floats, not bytes, because they are applied as FloatBuffer positions. An
     * offset of 3 means the UV pair starts 12 bytes into each vertex.
     */
    private static final int SQUARE_VERTEX_DATA_UV_OFFSET = 3;

    private int program = -1;

    private int aPositionHandle = -1;
    private int aTextureHandle = -1;
    private int uSamplerHandle = -1;

    private final boolean alphaFlag;

    private final long startTick;

    private final VideoFilter videoFilter;
    private final GlShader glShader;

    private final VideoFilterCfg videoFilterCfg;
    /**
     * -1 differs from any real tick, so the first `updateParams` always loads the values.
     */
    private long lastUpdateParamsTick = -1;

    /**
     * Quad vertices in triangle-strip order, covering clip space from -1 to 1 with UVs from 0 to
     * 1.
     */
    private final float[] squareVertexDataFilter = {
            -1, -1, 0,   0, 0,                             // bottom left
            1, -1 , 0,   1, 0,                               // bottom right
            -1,           1 , 0,   0, 1,                   // top left
            1, 1    , 0,   1, 1,                           // top right
//xyz     u  v
    };
    protected FloatBuffer squareVertex;

    private final LinkedList<UValue> uValuesList = new LinkedList<>();

    /**
     * Set when any uniform's def starts with "time", which makes `needUpdate` true on every frame.
     */
    private boolean needTimeUpdateFlag = false;
    public GlFilterDrawer(final VideoFilter videoFilter,
                          GlShader glShader,
                          final VideoFilterCfg videoFilterCfg,
                          final LinkedList<UniformParam> uniformParams) {
        this.videoFilter = videoFilter;
        this.glShader = glShader;

        this.videoFilterCfg = videoFilterCfg;

        this.alphaFlag = videoFilter.getAlpha();
        program = glShader.getProgram();

        //vertex shader in
        aPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");

        //sampler2D
        uSamplerHandle = GLES20.glGetUniformLocation(program, "uSampler");

        //fragment uniforms
        for (final UniformParam uniformParam: uniformParams) {
            final int uHandle = GLES20.glGetUniformLocation(program, uniformParam.getName());
            // Every listed uniform must exist in the linked program; a missing one aborts
            // construction.
            if (uHandle == -1) {
                throw new RuntimeException("uniform param not found " + uniformParam.getName());
            }
            if (!needTimeUpdateFlag && uniformParam.getDef().startsWith("time")) {
                this.needTimeUpdateFlag = true;
            }
            this.uValuesList.add(new UValue(uHandle, uniformParam));
        }

        // `glVertexAttribPointer` with a client-side buffer needs a direct buffer in native byte
        // order.
        squareVertex = ByteBuffer.allocateDirect(squareVertexDataFilter.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        squareVertex.put(squareVertexDataFilter).position(SQUARE_VERTEX_DATA_POS_OFFSET);

        startTick = System.nanoTime();

        // Loads user and app values now, so `draw` has them even if the tick never changes.
        updateParams();
    }

    public VideoFilterCfg getVideoFilterCfg() {
        return videoFilterCfg;
    }



    /**
     * Re-reads all uniform values only when the config's update tick differs from the last one
     * applied.
     */
    private void updateParams() {
        final long updateTick = videoFilterCfg.getUpdateTick();
        if (lastUpdateParamsTick != updateTick) {
            for (final UValue uValue: uValuesList) {
                uValue.setValue();
            }
            lastUpdateParamsTick = updateTick;
        }
    }

    public boolean needUpdate() {
        return needTimeUpdateFlag || lastUpdateParamsTick != videoFilterCfg.getUpdateTick();
    }

    public void draw(final FrameBuffer frameBuffer) {
        try {
            updateParams();

            GlBase.useProgram(program);

            // Viewport matches the target frame, so the quad fills it exactly.
            GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());

            if (alphaFlag) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }

            // Attributes are bound only if both are present in the shader; otherwise the draw runs
            // without vertex arrays.
            if (aPositionHandle != -1 && aTextureHandle != -1) {
                squareVertex.position(SQUARE_VERTEX_DATA_POS_OFFSET);
                GLES20.glVertexAttribPointer(aPositionHandle, 3/*XYZ*/, GLES20.GL_FLOAT,
                        false, SQUARE_VERTEX_DATA_STRIDE_BYTES, squareVertex);
                GLES20.glEnableVertexAttribArray(aPositionHandle);

                // Moves the shared buffer to the UV pair; the position pointer set above keeps its
                // own start.
                squareVertex.position(SQUARE_VERTEX_DATA_UV_OFFSET);
                GLES20.glVertexAttribPointer(aTextureHandle, 2/*uv*/, GLES20.GL_FLOAT,
                        false, SQUARE_VERTEX_DATA_STRIDE_BYTES, squareVertex);
                GLES20.glEnableVertexAttribArray(aTextureHandle);
            }

            //uniforms
            for (final UValue uValue: uValuesList) {
                float[] fv = null;
                switch (uValue.getUniformParam().getType()) {
                    case "vec2":
                        // Only the "resolution" vec2 is uploaded, as the frame's width and height;
                        // other vec2 defs are skipped.
                        if ("resolution".equals(uValue.getUniformParam().getDef())) {
                            GLES20.glUniform2f(uValue.getUHandle(), frameBuffer.getWidth(), frameBuffer.getHeight());
                        }

                    break;
                    case "vec3":
                        // Assumes the cached value is a float[3]. A different type or length
                        // throws, and the catch below logs it.
                        fv = (float[])uValue.getValue();
                        GLES20.glUniform3f(uValue.getUHandle(), fv[0], fv[1], fv[2]);
                        break;
                    case "float":
                    {
                        float f = 0f;
                        if (uValue.getUniformParam().isOwnerUser()) {
                            f = ((Float)uValue.getValue()).floatValue();
                        } else if (uValue.getUniformParam().isOwnerApp()) {
                            if ("time".equals(uValue.getUniformParam().getDef())) {
                                // Converts elapsed nanoseconds to whole milliseconds, then to
                                // seconds. For example, 2,345,678,901 ns gives 2345 ms and then
                                // 2.345f.
                                f = ((System.nanoTime() - startTick) / 1000000) / 1000f;
                            }
                        }
                        GLES20.glUniform1f(uValue.getUHandle(), f);
                    }
                    break;
                    case "mat4":
                        // A mat4 with no cached value gets an identity matrix, created once and
                        // stored for later frames.
                        fv = (float[])uValue.getValue();
                        if (null == fv) {
                            fv = new float[16];
                            uValue.setValue(fv);
                            Matrix.setIdentityM(fv, 0);
                        }
                        GLES20.glUniformMatrix4fv(uValue.getUHandle(), 1, false, fv, 0);
                        break;
                }
            }
            if (uSamplerHandle != -1) {
                // The frame texture is bound on unit 4, and the sampler is pointed at that same
                // unit.
                GLES20.glUniform1i(uSamplerHandle, 4);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBuffer.getTextureId());
            }
            // Four strip vertices make two triangles covering the viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            if (alphaFlag) {
                GLES20.glDisable(GLES20.GL_BLEND);
            }

            GlUtil.checkGLError("drawEffect");
        } catch (final Exception err) {
            // A failed pass is logged with the filter id and skipped; it does not propagate.
            L.e(TAG, "draw " + videoFilter.getId(), err);
        }
    }

    /**
     * Frees the shader program passed to the constructor.
     */
    public void realise() {
        glShader.release();
    }

    /**
     * Pairs a uniform location with its parameter description and the last value fetched for it.
     */
    private class UValue {
        private final UniformParam uniformParam;
        private final int uHandle;
        private Object value;

        public UValue(int uHandle, UniformParam uniformParam) {
            this.uHandle = uHandle;
            this.uniformParam = uniformParam;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * User-owned params read their value from the filter config by name, and null is rejected.
         * App-owned params take `getAppValue()`.
         */
        public void setValue() {
            if (uniformParam.isOwnerUser()) {
                    value = uniformParam.getUserValue(videoFilterCfg.getParam(uniformParam.getName()));
                if (null == value) {
                    throw new RuntimeException("null value " + uniformParam.getName());
                }
            }
            if (uniformParam.isOwnerApp()) {
                value = uniformParam.getAppValue();
            }
        }

        public int getUHandle() {
            return uHandle;
        }

        public Object getValue() {
            return value;
        }

        public UniformParam getUniformParam() { return uniformParam; }

    }
}

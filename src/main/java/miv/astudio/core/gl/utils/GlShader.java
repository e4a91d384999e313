/*
 * Compiles a vertex and a fragment shader and links them into one GL program whose handle
 * getProgram returns. The constructor calls compileShader once per stage, then creates, attaches
 * and links. Each failure path deletes the GL objects made so far before it throws. release
 * deletes the program and sets the handle to -1, so a second call does nothing.
 */
package miv.astudio.core.gl.utils;

import android.opengl.GLES20;

import miv.astudio.common.L;
import miv.astudio.core.gl.webrtc.GlUtil;

/**
 * A linked GL program built from a vertex and a fragment shader source. Needs a current GL
 * context; a compile or link error throws a RuntimeException carrying the driver's log.
 */
public class GlShader {
    private static final String TAG = "GlShader";
    /**
     * Program handle; -1 once release has run or a link has failed.
     */
    private int program;

    public GlShader(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader;
        try {
            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }
        program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure; both compiled shaders are freed before throwing.
        if (program == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            throw new RuntimeException("glCreateProgram failed: 0x" + Integer.toHexString(GLES20.glGetError()));
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders go once the program goes; the program keeps them until then.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Starts at GL_FALSE, so a query that writes nothing counts as a failed link.
        int[] linked = new int[]{GLES20.GL_FALSE};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            // The info log has to be read before the program is deleted.
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            program = -1;
            throw new RuntimeException("Link error: " + log);
        }
        // Throws if any GL error is still pending after the create, attach and link calls.
        GlUtil.checkGLError("GlShader");
    }

    /**
     * Returns a compiled shader handle. On a compile error it deletes the shader, logs the driver
     * log with the full source as a warning, and throws with the log alone.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader failed: 0x" + Integer.toHexString(GLES20.glGetError()));
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[]{GLES20.GL_FALSE};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            L.w(TAG, "Compile error " + log + " in shader:\n" + source);
            throw new RuntimeException("Compile error: " + log);
        }
        return shader;
    }

    public int getProgram() {
        return program;
    }

    public void release() {
        // The check makes release idempotent.
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }
}

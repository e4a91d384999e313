/*
 * Keeps one texture and one framebuffer that has that texture as colour attachment 0, so drawing
 * with the framebuffer bound fills the texture. setSize creates both objects lazily, reallocates
 * the texture storage when the size changes, and checks that the framebuffer is complete. release
 * deletes both objects and resets the size to 0×0, so the next setSize starts from scratch. Both
 * texture and framebuffer end up unbound after setSize.
 */
package miv.astudio.core.gl.webrtc;

import android.opengl.GLES20;

/**
 * A framebuffer object drawing into one 2D texture of the given pixel format (GL_RGBA, GL_RGB...).
 * The GL objects are made on the first setSize, on the thread whose context is current.
 */
public class GlTextureFrameBuffer {
    private final int pixelFormat;
    private int frameBufferId = 0;
    private int textureId = 0;
    private int width = 0;
    private int height = 0;

    public GlTextureFrameBuffer(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /**
     * (Re)allocates the texture storage and attaches it; throws if the framebuffer is not complete.
     */
    public void setSize(int width, int height) {
        // Same size on an existing texture means there is nothing to do; for example, setSize(640,
        // 480) twice allocates storage only once.
        if (textureId != 0 && width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;

        // generateTexture leaves the new texture bound, so only an existing texture has to be
        // bound here.
        if (textureId == 0) {
            textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // Null data allocates uninitialised storage. The same pixelFormat is given as both the
        // internal and the external format, as GLES 2 requires.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkGLError("GlTextureFrameBuffer texture");

        if (frameBufferId == 0) {
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            frameBufferId = frameBuffers[0];
        }
        // The attachment is repeated on every resize because the texture storage has just been
        // replaced.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Unbinding happens before the status check, so the default framebuffer is bound again
        // even when this throws.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer not complete: 0x" + Integer.toHexString(status));
        }
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        width = 0;
        height = 0;
    }
}

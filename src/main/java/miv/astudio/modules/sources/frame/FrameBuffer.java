/*
 * Describes one rendered GL frame: its texture id, size, transform matrix, whether the texture is
 * OES, and the GlBaseBuffer that produced it. The aspect ratio starts as width divided by height
 * but can be overwritten. setSourceBuffer copies both the ratio and the backing buffer from
 * another FrameBuffer, so later update requests go to that buffer instead. Closing only records a
 * nanoTime tick, and a tick of zero means the buffer is still alive.
 */
package miv.astudio.modules.sources.frame;

import miv.astudio.core.gl.glbuffer.GlBaseBuffer;

public class FrameBuffer {
    private final boolean oesFlag;
    private final int textureId;
    private float sourceAspectRatio;
    private final int width;
    private final int height;
    private final float[] transformMatrix;
    /**
     * Volatile so that a close on one thread is seen by isAlive on another thread.
     */
    private volatile long closeTick = 0;
    private GlBaseBuffer glBaseBuffer;

    public FrameBuffer(GlBaseBuffer glBaseBuffer, boolean oesFlag, int textureId, int width, int height, float[] transformMatrix) {
        this.glBaseBuffer = glBaseBuffer;
        this.oesFlag = oesFlag;
        this.textureId = textureId;
        // Float division, so 640 by 480 gives about 1.3333 rather than the integer 1.
        this.sourceAspectRatio = (float) width / (float) height;
        this.width = width;
        this.height = height;
        this.transformMatrix = transformMatrix;
    }

    public void setSourceBuffer(FrameBuffer other) {
        this.sourceAspectRatio = other.getSourceAspectRatio();
        this.glBaseBuffer = other.glBaseBuffer;
    }

    public GlBaseBuffer getSourceGLBaseBuffer() {
        return glBaseBuffer;
    }

    public void requestUpdate() {
        // With no backing buffer, the request is dropped without notice.
        if (glBaseBuffer != null)
            glBaseBuffer.requestUpdate();
    }

    public void setSourceAspectRatio(float sourceAspectRatio) {
        this.sourceAspectRatio = sourceAspectRatio;
    }

    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    public int getWidth() {
        return width;
    }

    public float getSourceAspectRatio() {
        return sourceAspectRatio;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public boolean isAlive() {
        return closeTick == 0;
    }

    public long getCloseTick() {
        return closeTick;
    }

    public void close() {
        closeTick = System.nanoTime();
    }

    @Override
    public String toString() {
        return "FrameBuffer{" +
                "textureId=" + textureId +
                ", width=" + width +
                ", height=" + height +
                ", closeTick=" + closeTick +
                ", oesFlag=" + oesFlag +
                '}';
    }

    public boolean isOES() {
        return oesFlag;
    }
}

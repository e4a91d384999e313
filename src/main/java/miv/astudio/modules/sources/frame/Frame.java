/*
 * Pairs a nanosecond timestamp with a FrameBuffer as an immutable value for a VideoFrameSink.
 * Construction throws when the buffer is null.
 */
package miv.astudio.modules.sources.frame;

public class Frame {
    private final long timestampNs;
    private final FrameBuffer frameBuffer;

    public Frame(long timestampNs, FrameBuffer frameBuffer) {
        this.timestampNs = timestampNs;
        this.frameBuffer = frameBuffer;
        if (frameBuffer==null)
            throw new RuntimeException("Frame frameBuffer == null");
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }
}

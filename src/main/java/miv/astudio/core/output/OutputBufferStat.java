/*
 * Keeps running statistics for an output queue: addData records the bytes and video timestamps of
 * items entering, and removeData records the bytes leaving plus a cumulative sent total.
 */
package miv.astudio.core.output;

import miv.astudio.core.encoders.BandwidthCounter;
import miv.astudio.core.encoders.FpsCounter;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferVideo;

public class OutputBufferStat {

    private final BandwidthCounter bandwidthCounterIn = new BandwidthCounter();
    private final BandwidthCounter bandwidthCounterOut = new BandwidthCounter();

    private final FpsCounter fpsVideoCounter = new FpsCounter();

    private long sentCount = 0;

    public void addData(final DataByteBuffer data) {
        // remaining() reads the unconsumed byte count without moving the buffer's position; items
        // without a buffer add nothing.
        if (data.getBuffer() != null)
            bandwidthCounterIn.addSize(data.getBuffer().remaining());

        final boolean isVideo = data instanceof DataByteBufferVideo;
        if (isVideo) {
            // Only video items feed the frame counter, using their microsecond timestamps.
            fpsVideoCounter.addMus(data.getTimeStampMus());
        }
    }

    public void removeData(final DataByteBuffer data) {
        if (data.getBuffer() != null) {
            int size = data.getBuffer().remaining();
            // The running total of bytes sent is never reset here; it lasts as long as this
            // object.
            sentCount += size;
            bandwidthCounterOut.addSize(size);
        }
    }

    public BandwidthCounter getInBandwidthCounter() {
        return bandwidthCounterIn;
    }

    public FpsCounter getFpsVideoCounter() {
        return fpsVideoCounter;
    }

    public BandwidthCounter getOutBandwidthCounter() {
        return bandwidthCounterOut;
    }

    public long getSentCount()
    {
        return sentCount;
    }
}

package miv.astudio.services.rtsp.impl.rtp;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Splits an Annex-B access unit (NAL units behind 00 00 01 or 00 00 00 01 start codes) and hands
 * each NAL unit to the codec's packetizer. A buffer without a start code is one NAL unit.
 */
public abstract class H26xPacket extends BasePacket {
    public static final int PAYLOAD_TYPE = 96;
    public static final int CLOCK_RATE = 90000;

    protected H26xPacket(int trackId, int ssrc) {
        super(trackId, PAYLOAD_TYPE, CLOCK_RATE, ssrc);
    }

    /**
     * Packs every NAL unit of the buffer; with frameEnd the marker bit is set on the last packet.
     * The buffer's position is left as it was.
     */
    public void createAndSend(ByteBuffer accessUnit, long timeStampMus, boolean frameEnd, Sink sink) throws IOException {
        byte[] b = new byte[accessUnit.remaining()];
        accessUnit.duplicate().get(b);
        long rtpTs = toRtpTimestamp(timeStampMus);

        int start = nextNalStart(b, 0);
        if (start < 0) {
            start = 0;
        }
        while (start < b.length) {
            int next = nextNalStart(b, start);
            int end = next < 0 ? b.length : next - 3;
            // a four-byte start code leaves its leading zero at the end of this unit
            while (next >= 0 && end > start && b[end - 1] == 0) {
                end--;
            }
            if (end - start > MAX_PACKET_SIZE - RTP_HEADER_LENGTH) {
                packFragments(b, start, end - start, rtpTs, frameEnd && next < 0, sink);
            } else if (end > start) {
                // a NAL unit that fits goes whole in one packet
                byte[] p = newPacket(end - start, rtpTs, frameEnd && next < 0);
                System.arraycopy(b, start, p, RTP_HEADER_LENGTH, end - start);
                sink.onPacket(getTrackId(), p, rtpTs);
            }
            if (next < 0) {
                break;
            }
            start = next;
        }
    }

    /**
     * Index just after the next 00 00 01 at or after from, or -1.
     */
    static int nextNalStart(byte[] b, int from) {
        for (int i = from; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                return i + 3;
            }
        }
        return -1;
    }

    /**
     * Cuts a NAL unit larger than one packet into the codec's fragmentation units.
     */
    protected abstract void packFragments(byte[] b, int offset, int length, long rtpTs, boolean marker, Sink sink) throws IOException;

    /**
     * Strips a leading start code, so parameter sets can go into the SDP.
     */
    public static byte[] removeStartCode(ByteBuffer nal) {
        byte[] b = new byte[nal.remaining()];
        nal.duplicate().get(b);
        int start = nextNalStart(b, 0);
        if (start < 0 || start > 4) {
            return b;
        }
        byte[] r = new byte[b.length - start];
        System.arraycopy(b, start, r, 0, r.length);
        return r;
    }
}

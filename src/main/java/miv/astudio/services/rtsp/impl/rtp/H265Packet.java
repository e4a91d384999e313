package miv.astudio.services.rtsp.impl.rtp;

import java.io.IOException;

/**
 * H.265 payload (RFC 7798): a NAL unit larger than one packet is cut into fragmentation units
 * (type 49).
 */
public class H265Packet extends H26xPacket {
    private static final int FU = 49;

    public H265Packet(int trackId, int ssrc) {
        super(trackId, ssrc);
    }

    @Override
    protected void packFragments(byte[] b, int offset, int length, long rtpTs, boolean marker, Sink sink) throws IOException {
        int maxPayload = MAX_PACKET_SIZE - RTP_HEADER_LENGTH;
        int type = (b[offset] >> 1) & 0x3f;
        // the two-byte NAL header becomes the payload header (type 49) plus the FU header
        int pos = offset + 2;
        int end = offset + length;
        maxPayload -= 3;
        while (pos < end) {
            int n = Math.min(maxPayload, end - pos);
            boolean first = pos == offset + 2;
            boolean last = pos + n == end;
            byte[] p = newPacket(n + 3, rtpTs, marker && last);
            p[RTP_HEADER_LENGTH] = (byte) ((b[offset] & 0x81) | (FU << 1));
            p[RTP_HEADER_LENGTH + 1] = b[offset + 1];
            p[RTP_HEADER_LENGTH + 2] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | type);
            System.arraycopy(b, pos, p, RTP_HEADER_LENGTH + 3, n);
            sink.onPacket(getTrackId(), p, rtpTs);
            pos += n;
        }
    }
}

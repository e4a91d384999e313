package miv.astudio.services.rtsp.impl.rtp;

import java.io.IOException;

/**
 * H.264 payload (RFC 6184, packetization-mode=1): a NAL unit larger than one packet is cut into
 * FU-A fragments.
 */
public class H264Packet extends H26xPacket {
    private static final int FU_A = 28;

    public H264Packet(int trackId, int ssrc) {
        super(trackId, ssrc);
    }

    @Override
    protected void packFragments(byte[] b, int offset, int length, long rtpTs, boolean marker, Sink sink) throws IOException {
        int maxPayload = MAX_PACKET_SIZE - RTP_HEADER_LENGTH;
        byte header = b[offset];
        // the NAL header byte is replaced by the FU indicator and the FU header
        int pos = offset + 1;
        int end = offset + length;
        maxPayload -= 2;
        while (pos < end) {
            int n = Math.min(maxPayload, end - pos);
            boolean first = pos == offset + 1;
            boolean last = pos + n == end;
            byte[] p = newPacket(n + 2, rtpTs, marker && last);
            p[RTP_HEADER_LENGTH] = (byte) ((header & 0xe0) | FU_A);
            p[RTP_HEADER_LENGTH + 1] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | (header & 0x1f));
            System.arraycopy(b, pos, p, RTP_HEADER_LENGTH + 2, n);
            sink.onPacket(getTrackId(), p, rtpTs);
            pos += n;
        }
    }
}

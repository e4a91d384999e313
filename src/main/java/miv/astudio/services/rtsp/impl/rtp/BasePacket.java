package miv.astudio.services.rtsp.impl.rtp;

import java.io.IOException;

/**
 * Builds RTP packets (RFC 3550) of one track: 12-byte header with version 2, the marker bit, the
 * payload type, a sequence number counting up from a random start, the timestamp and the SSRC.
 */
public abstract class BasePacket {
    public static final int RTP_HEADER_LENGTH = 12;
    /**
     * Largest RTP packet, header included, so each fits in one UDP datagram on a 1500-byte MTU.
     */
    public static final int MAX_PACKET_SIZE = 1400;

    /**
     * Receives each packet built, whole and ready to send.
     */
    public interface Sink {
        void onPacket(int trackId, byte[] packet, long rtpTimestamp) throws IOException;
    }

    private final int trackId;
    private final int payloadType;
    private final long clockRate;
    private final int ssrc;
    private int sequence = (int) (Math.random() * 0x10000);

    protected BasePacket(int trackId, int payloadType, long clockRate, int ssrc) {
        this.trackId = trackId;
        this.payloadType = payloadType;
        this.clockRate = clockRate;
        this.ssrc = ssrc;
    }

    public int getTrackId() { return trackId; }
    public long getClockRate() { return clockRate; }

    /**
     * Microseconds to RTP clock units, e.g. 40 000 us at 90 kHz gives 3600.
     */
    public long toRtpTimestamp(long timeStampMus) {
        return timeStampMus * clockRate / 1_000_000L;
    }

    /**
     * A packet of the given payload length with its header filled in; the payload starts at
     * RTP_HEADER_LENGTH.
     */
    protected byte[] newPacket(int payloadLength, long rtpTimestamp, boolean marker) {
        byte[] p = new byte[RTP_HEADER_LENGTH + payloadLength];
        p[0] = (byte) 0x80;
        p[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7f));
        p[2] = (byte) (sequence >> 8);
        p[3] = (byte) sequence;
        sequence = (sequence + 1) & 0xffff;
        p[4] = (byte) (rtpTimestamp >> 24);
        p[5] = (byte) (rtpTimestamp >> 16);
        p[6] = (byte) (rtpTimestamp >> 8);
        p[7] = (byte) rtpTimestamp;
        p[8] = (byte) (ssrc >> 24);
        p[9] = (byte) (ssrc >> 16);
        p[10] = (byte) (ssrc >> 8);
        p[11] = (byte) ssrc;
        return p;
    }
}

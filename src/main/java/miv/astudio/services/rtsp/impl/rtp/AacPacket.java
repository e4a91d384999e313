package miv.astudio.services.rtsp.impl.rtp;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC payload (RFC 3640, mode AAC-hbr): one raw AAC frame per packet behind a 16-bit AU-headers
 * length and one AU header (13-bit size, 3-bit index). The clock is the sample rate.
 */
public class AacPacket extends BasePacket {
    public static final int PAYLOAD_TYPE = 97;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public AacPacket(int trackId, int sampleRate, int ssrc) {
        super(trackId, PAYLOAD_TYPE, sampleRate, ssrc);
    }

    public void createAndSend(ByteBuffer frame, long timeStampMus, Sink sink) throws IOException {
        int length = frame.remaining();
        long rtpTs = toRtpTimestamp(timeStampMus);
        byte[] p = newPacket(length + 4, rtpTs, true);
        p[RTP_HEADER_LENGTH] = 0;
        p[RTP_HEADER_LENGTH + 1] = 16;
        p[RTP_HEADER_LENGTH + 2] = (byte) (length >> 5);
        p[RTP_HEADER_LENGTH + 3] = (byte) ((length & 0x1f) << 3);
        frame.duplicate().get(p, RTP_HEADER_LENGTH + 4, length);
        sink.onPacket(getTrackId(), p, rtpTs);
    }

    /**
     * AudioSpecificConfig of AAC-LC as hex, e.g. 44100 Hz stereo gives "1210".
     */
    public static String getConfig(int sampleRate, int channels) {
        int index = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                index = i;
                break;
            }
        }
        int config = (2 << 11) | (index << 7) | (channels << 3);
        return String.format("%04x", config);
    }
}

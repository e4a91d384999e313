/*
 * Converts AAC stream parameters (profile, sample rate, channel count) to and from the two-byte
 * audio specific config, and builds the seven-byte ADTS header that goes in front of a raw AAC
 * packet. Sample rates and channel counts are stored as indices into two lookup tables. parse maps
 * indices to values, while build and buildADTSheader search the tables for the index of each
 * value.
 */
package miv.astudio.core.encoders.config;

public class AACConfig {
    public static final int ADTS_HEADER_LENGTH = 7;
    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final int[] CHANNELS = {
            0, 1, 2, 3, 4, 5, 6, 8};

    public static class Params {
        public final int profile;
        public final int rate;
        public final int channel;

        public Params(int profile, int rate, int channel) {
            this.profile = profile;
            this.rate = rate;
            this.channel = channel;
        }

        @Override
        public String toString() {
            return "profile: " + profile + ", rate: " + rate + ", channel: " + channel;
        }
    }

    /**
     * The two bytes are read big-endian: the top 5 bits are the profile, the next 4 the rate
     * index, the next 4 the channel index, and the low 3 bits are ignored. For example, 0x12 0x10
     * gives bits 0x1210, so profile 2, rate index 4 (44100) and channel index 2 (2 channels). Any
     * length other than 2 returns null. An index past the end of a table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Params parse(byte[] r) {
        if (r.length == 2) {
            int bits = ((r[0] & 0xff) << 8) | (r[1] & 0xff);
            return new Params(bits >> 11, SAMPLE_RATES[(bits >> 7) & 0x0f], CHANNELS[(bits >> 3) & 0x0f]);
        }
        return null;
    }

    /**
     * A rate or channel count missing from the tables falls back to index 0, which is 96000 Hz or
     * channel entry 0. The profile is masked to 5 bits.
     */
    public static byte[] build(Params params) {
        int i, audioFormat = 0, channel = 0;
        for (i = 0; i < SAMPLE_RATES.length; i++)
            if (SAMPLE_RATES[i] == params.rate) {
                audioFormat = i;
                break;
            }

        for (i = 0; i < CHANNELS.length; i++)
            if (CHANNELS[i] == params.channel) {
                channel = i;
                break;
            }

        int bits = ((params.profile & 0x1f) << 11) | ((audioFormat & 0x0f) << 7) | ((channel & 0x0f) << 3);
        return new byte[] {
                (byte) (bits >> 8),
                (byte) (bits & 0xff) };
    }

    /**
     * The ADTS frame length counts the header itself, so the 7 header bytes are added to
     * packetLen. Unmatched rates and channels fall back to index 0, as in build.
     */
    public static byte[] buildADTSheader(Params params, int packetLen) {
        int channel = 0, audioFormat = 0, i;
        int fullLength = packetLen + ADTS_HEADER_LENGTH;

        for (i = 0; i < SAMPLE_RATES.length; i++)
            if (SAMPLE_RATES[i] == params.rate) {
                audioFormat = i;
                break;
            }

        for (i = 0; i < CHANNELS.length; i++)
            if (CHANNELS[i] == params.channel) {
                channel = i;
                break;
            }

        byte[] buffer = new byte[ADTS_HEADER_LENGTH];

        // Bytes 0 and 1 hold the all-ones sync word, MPEG-4 ID, layer 0 and protection absent (no
        // CRC). That last flag is why the header is 7 bytes.
        buffer[0] = (byte) 0xff;
        buffer[1] = (byte) 0xf1;
        // This byte holds profile-1 in the top two bits, the 4-bit rate index, a zero private bit
        // and the high bit of the 3-bit channel configuration.
        buffer[2] = (byte) ((((params.profile - 1) << 6) + (audioFormat << 2) + (channel >> 2)));

        // The 13-bit frame length is split across bytes 3 to 5: its top 2 bits go here, the next 8
        // go into byte 4, and the low 3 go into byte 5. Lengths above 8191 wrap because of the
        // mask.
        buffer[3] = (byte) (((channel & 0x3) << 6) + ((fullLength & 0x1fff) >> 11));
        buffer[4] = (byte) ((fullLength & 0x7ff) >> 3);
        // The low 5 bits here and the top 6 bits of byte 6 form an all-ones buffer fullness. Byte
        // 6 ends with 0, meaning one raw data block.
        buffer[5] = (byte) (((fullLength & 0x7) << 5) + 0x1f);
        buffer[6] = (byte) 0xfc;
        return buffer;
    }
}

/*
 * Bit-level helpers for writing and reading MPEG-TS header fields: 33-bit PTS values, 27 MHz PCR
 * values, adaptation-field flags and stuffing. They write through a Bytes cursor or straight into
 * a packet array. The PTS and PCR parse and write functions are each other's inverse.
 */
package miv.astudio.services.srt.tsmuxer;

import java.util.Arrays;

import miv.astudio.common.Bytes;

public class FFTSMuxerUtils {
    /**
     * Rebuilds the 33-bit PTS from five bytes: bits 32-30 come from bits 3-1 of the first byte,
     * and each of the next two 16-bit fields drops its trailing marker bit to give 15 bits.
     */
    public static long parse_pts(byte[] p, int offset) {
        return (long)(p[offset] & 0x0e) << 29 |
                (long)(((p[offset+1] & 0xff)<<8) + (p[offset+2] & 0xff)) >> 1 << 15 |
                (long)(((p[offset+3] & 0xff)<<8) + (p[offset+4] & 0xff)) >> 1;
    }

    public static void write_pts(Bytes bytes, int header4bits, long pts) {
        long val;
        // The first byte holds the 4-bit prefix, the top three PTS bits and a marker 1; e.g. pts 1
        // with prefix 2 writes 0x21 0x00 0x01 0x00 0x03.
        val = header4bits << 4 | (((pts >> 30) & 0x07) << 1) | 1;
        bytes.put8(val);
        val = (((pts >> 15) & 0x7fff) << 1) | 1;
        bytes.put8(val >> 8);
        bytes.put8(val);
        val = (((pts) & 0x7fff) << 1) | 1;
        bytes.put8(val >> 8);
        bytes.put8(val);
    }

    public static void extend_af(Bytes bytes, int offset) {
        byte[] biff = bytes.getBytes();
        // Grows the adaptation-field length at index 4 by offset without moving any bytes.
        biff[4] += offset;
    }

    public static int write_pcr_bits(Bytes bytes, long pcr_bits) {
        // The 27 MHz value splits into a 90 kHz base and a 9-bit extension; e.g. 301 gives base 1
        // and extension 1. The fifth byte holds the base's low bit, six reserved 1 bits and the
        // extension's top bit.
        long pcr_l = pcr_bits % 300;
        long pcr_h = pcr_bits / 300;
        bytes.put8(pcr_h >> 25);
        bytes.put8(pcr_h >> 17);
        bytes.put8(pcr_h >> 9);
        bytes.put8(pcr_h >> 1);
        bytes.put8(pcr_h << 7 | pcr_l >> 8 | 0x7e);
        bytes.put8(pcr_l);
        return 6;
    }

    public static void set_af_flag(Bytes bytes, int flag) {
        byte[] buf = bytes.getBytes();
        // Bit 0x20 of byte 3 marks an adaptation field; if it is absent, the field is created with
        // length 1 and empty flags, and an existing field keeps its flags.
        if ((buf[3] & 0x20) == 0) {
            buf[3] |= 0x20;
            buf[4] = 1;
            buf[5] = 0;
        }
        buf[5] |= flag;
        // Position 6 is just past the flags byte, where PCR or stuffing follows.
        bytes.setPos(6);
    }

    public static long convertTime(long src_pts, long time_base) {
        // Rescales to the 90 kHz clock and wraps at 2^33, the PTS width; e.g. 1000 in a time base
        // of 1000 gives 90000.
        long dst_pts = (src_pts * 90000L) / time_base;
        return dst_pts % 8589934592L;
    }

    public static long parse_pcr(Bytes bytes) {
        long val;
        long pcr;
        int b;
        //program_field
        val = (bytes.getB32() << 1);
        b = bytes.get8();
        // The 32 bits shifted left plus the top bit of the next byte give the 33-bit base; that
        // byte's low bit and the following byte give the 9-bit extension.
        val = val | b >> 7;
        pcr = val * 300;

        val = (b & 0x1) << 8 | bytes.get8();
        pcr = pcr + val;
        return pcr;
    }

    public static void put_registration_descriptor(Bytes bytes, byte[] registration) {
        bytes.put8(0x05);
        bytes.put8(0x04);
        bytes.putBytes(registration);
    }

    public static void memmove(byte[] a, int dst_pos, int src_pos, int len)
    {
        // Copies from the last index down, so overlapping ranges stay intact when the destination
        // starts after the source.
        for (int i = len - 1; i >= 0; i--)
        {
            a[dst_pos + i] = a[src_pos + i];
        }
    }

    public static void setPadding(byte[] a, int offset, int len)
    {
        // 0xff is the TS stuffing byte.
        Arrays.fill(a, offset, offset + len, (byte)0xff);
    }

    public static byte[] MKTAG(char a, char b, char c, char d)
    {
        byte[] arr = new byte[4];
        arr[0] = (byte)a;
        arr[1] = (byte)b;
        arr[2] = (byte)c;
        arr[3] = (byte)d;
        return arr;
    }
}

/*
 * Fixed-capacity byte buffer with a single cursor, posb, that every get and put advances;
 * multi-byte values are stored big-endian. Nothing checks capacity, so running past the end throws
 * ArrayIndexOutOfBoundsException. savePos and restoryPos allow one temporary jump of the cursor.
 */
package miv.astudio.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Bytes {
    private byte[] b;
    private int posb = 0;
    /**
     * Holds the cursor saved by savePos; only one level is kept, so a second savePos overwrites
     * it.
     */
    private int pos;

    public Bytes(int maxSizeBuf) {
        b = new byte[maxSizeBuf];
    }

    public void setPos(int newPos) {
        posb = newPos;
    }

    /**
     * Reads two bytes, high byte first: 0x12 then 0x34 give 0x1234 (4660), and the result always
     * lies in 0..65535.
     */
    public int getB16() {
        return (b[posb++]&0xff)<<8
                | b[posb++]&0xff;
    }

    /**
     * A first byte of 0x80 or more makes the result negative, because it lands in the sign bit.
     */
    public int getB32() {
        return (b[posb++]&0xff)<<24
                | (b[posb++]&0xff)<<16
                | (b[posb++]&0xff)<<8
                | b[posb++]&0xff;
    }

    public void putB16(int n) {
        b[posb++] = (byte)((n >> 8) & 0xff);
        b[posb++] = (byte)(n & 0xff);
    }

    public void putB32(int n) {
        b[posb++] = (byte)((n >> 24) & 0xff);
        b[posb++] = (byte)((n >> 16) & 0xff);
        b[posb++] = (byte)((n >> 8) & 0xff);
        b[posb++] = (byte)(n & 0xff);
    }

    public byte[] getBytes() {
        return b;
    }

    public void put8(int n) {
        b[posb++] = (byte)(n & 0xff);
    }

    public void put8(long n) {
        b[posb++] = (byte)(n & 0xff);
    }

    /**
     * Returns the signed byte, so 0xFF reads as -1, unlike the masked multi-byte readers.
     */
    public int get8() {
        return b[posb++];
    }

    public void incPos() {
        posb++;
    }

    public void incPos(int n) {
        posb += n;
    }

    public void putBytes(byte[] data, int off, int len) {
        System.arraycopy(data, off, b, posb, len);
        posb += len;
    }

    public void putBytes(byte[] data) {
        putBytes(data, 0, data.length);
    }

    public void putBytes(Bytes data) {
        // Copies only the bytes before the other buffer's cursor, not its full capacity.
        putBytes(data.getBytes(), 0, data.getPos());
    }

    public int getPos() {
        return posb;
    }

    public int getSize() {
        return b.length;
    }


    public int available() {
        return b.length - posb;
    }

    public static byte[] getStrUTF8(String s) throws UnsupportedEncodingException {
        return s.getBytes(StandardCharsets.UTF_8);
    }




    /**
     * True only when the lengths match and every byte is equal; otherwise the count of differing
     * bytes and the first differing index go into the message.
     */
    public static boolean compare(byte[] a1, byte[] a2) {
        if (a1.length != a2.length) {
            L.ps("Arrays contain different length");
            return false;
        }
        int count = 0;
        int index = -1;
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) {
                if (index == -1) index = i;
                count++;
            }
        }
        if (count > 0){
            L.ps("Arrays contain different bytes = " + count + ", first diff = "
                    + index);
            return false;
        }
        L.ps("Arrays are equivalent!!!");
        return true;
    }




    public void savePos(int posNew) {
        pos = posb;
        posb = posNew;
    }

    public void restoryPos() {
        posb = pos;
    }

    public void reset() {
        posb = 0;
    }
}

/*
 * Labels a TS packet at offset as S or B by a flag bit, plus its hex pid.
 */
package miv.astudio.debug.tests;

public class TSParser {

    public static String parse(byte[] tsData, int offset) {
        String str = ((tsData[offset + 1] & 0x40) > 0) ? "S" : "B";
        str += " pid" + Integer.toHexString(((tsData[offset + 1] & 0x1F) << 8) + (tsData[offset + 2] & 0xFF));
        return str;
    }

}

/*
 * Turns text into an int or a Double, trimming spaces first and catching any parse or null
 * failure.
 */
package miv.astudio.common;

/**
 * Parsers that never throw: bad text gives 0.
 */
public class O {
    public static int toInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns a boxed Double; " 2.5 " gives 2.5.
     */
    public static Double toDouble(String str) {
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }
}

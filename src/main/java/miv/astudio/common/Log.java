package miv.astudio.common;

/**
 * Alias of L's error log.
 */
public class Log {
    public static void e(String tag, String msg) {
        L.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        L.e(tag, msg, t);
    }
}

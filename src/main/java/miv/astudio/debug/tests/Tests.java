/*
 * Starts a background thread that logs a start message, sleeps via ThreadEx.sleep(3) and logs an
 * end message. Any throwable from the sleep is logged.
 */
package miv.astudio.debug.tests;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;

public class Tests {
    private static String TAG = "Tests";

    public static void runTests() {
        ThreadEx.start(TAG, () -> runTests2());
    }

    //Test in another thread
    public static void runTests2() {
        L.i(TAG, "runTests start");
        try {
            ThreadEx.sleep(3);
        } catch (Throwable e) {
            L.e(TAG, "runTests", e);
        }
        L.i(TAG, "runTests end");
    }

}

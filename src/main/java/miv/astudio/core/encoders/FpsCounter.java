/*
 * Measures frames per second from the last timestamps, kept in a ring of 30 slots. headPos is the
 * next slot to write and tailPos the oldest entry, and equal positions mean empty. When a write
 * catches up with the tail, the tail moves on, so at most 29 timestamps are held. All state is
 * read and written under the object lock.
 */
package miv.astudio.core.encoders;

import java.util.Locale;

public class FpsCounter {
    private static final int FRAME_COUNT = 30;
    private long[] timeStampsNs = new long[FRAME_COUNT];
    private int headPos;
    private int tailPos;
    private long lastAddTick;

    public void add() {
        addNs(System.nanoTime());
    }
    public void addMus(long timeStampUs) {
        addNs(timeStampUs * 1000);
    }
    public void addNs(long timeStampNs) {
        synchronized (this) {
            lastAddTick = System.nanoTime();
            timeStampsNs[headPos] = timeStampNs;
            if (++headPos >= timeStampsNs.length) {
                headPos = 0;
            }
            if (headPos == tailPos) {
                if (++tailPos >= timeStampsNs.length) {
                    tailPos = 0;
                }
            }
        }
    }

    public float getFps() {
        synchronized (this) {
            float fps = -1;
            if (headPos != tailPos) {
                if (System.nanoTime() - lastAddTick <= 2000000000) {
                    // The rate is intervals divided by span: 29 stamps spanning 0.5 s give 28 /
                    // 0.5 = 56 fps. -1 is returned when the ring is empty, nothing was added for
                    // over two seconds, or the span is not positive.
                    int p = (headPos - 1);
                    if (p < 0) {
                        p = timeStampsNs.length - 1;
                    }
                    long delta = timeStampsNs[p] - timeStampsNs[tailPos];
                    if (delta > 0) {
                        int count = (headPos - tailPos + timeStampsNs.length) % timeStampsNs.length;
                        fps = (float) (1000000000.0 / delta * (count - 1));
                    }
                }
            }
            return fps;
        }
    }

    /**
     * -1 is shown as none; any other value is shown with one decimal place in the default locale.
     */
    public String getFpsStr() {
        float fps = getFps();
        return " " + (fps == -1 ? "none" : String.format(Locale.getDefault(),"%.01f", getFps()))
                + " fps";
    }
}

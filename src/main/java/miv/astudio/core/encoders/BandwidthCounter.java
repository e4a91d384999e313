/*
 * Estimates a rate in bits per second from byte counts passed to addSize, using a sliding window
 * of about 2.5 seconds of timestamped entries. sizeCount holds the sum of the listed sizes, and
 * both are changed under the object lock.
 */
package miv.astudio.core.encoders;

import java.util.LinkedList;

import miv.astudio.common.Utils;

public class BandwidthCounter {
    private long lastAddTick;
    private long sizeCount = 0;
    private long currentBandwidth = 0;
    private class Item {
        public long tick = System.nanoTime();
        public int size;

        Item(int size) {
            this.size = size;
        }
    }
    private final LinkedList<Item> list = new LinkedList<>();
    synchronized public void addSize(int size) {
        lastAddTick = System.nanoTime();
        final Item item = new Item(size);
        long first = item.tick;
        // keep only the items of the last 2.5 seconds
        while(list.size() > 0) {
            final long tick = item.tick;
            first = list.getFirst().tick;
            if(tick - first > 2500000000L) {
                final Item removed = list.removeFirst();
                sizeCount -= removed.size;
            } else {
                break;
            }
        }
        list.addLast(item);
        sizeCount += item.size;
        // The rate is window bytes times 8 divided by the span back to the last entry the trim
        // loop looked at, which is the oldest kept one if any remain. For example, 1,000,000 bytes
        // over 2 s gives 4,000,000 bit/s. A zero span keeps the previous value.
        final long delta = item.tick - first;
        if(delta != 0) {
            currentBandwidth = (sizeCount * 8 * 1000000000) / delta;
        }
    }

    synchronized public long getBandwidth() {
        final long now = System.nanoTime();
        // After a second without data, a zero-size entry is added so that stale entries expire and
        // the reported rate falls.
        if(now - lastAddTick > 1000000000) {
            addSize(0);
        }
        return currentBandwidth;
    }

    public String getStr() {
        return Utils.getBandwidthStr(getBandwidth());
    }
}

/*
 * Throttles a data stream by measuring the bits sent in each one-second window and sleeping out
 * the rest of the window once the caller's bits reach the limit. An optional timer sets a new
 * random limit, up to just above the observed peak rate.
 */
package miv.astudio.debug;

import java.util.Timer;
import java.util.TimerTask;

public class BandwidthLimit {

	private volatile long limit; // in bit per second
	private volatile long maxValue;
	private volatile long lastTick;
	private volatile long lastBitsPerSec;
	private volatile int autoRandom;
	private volatile Timer timer;

	public int getAutoRandom() {
		return autoRandom;
	}

	public synchronized void setAutoRandom(int value) {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (value != 0) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					setBandwidthLimit((long)(Math.random() * getMaxBandwidth()));
				}
			}, 0, value * 1000);
		}

		autoRandom = value;
	}

	public long getLastBandwidthBitsPerSec() {
		return lastBitsPerSec;
	}

	public long getMaxBandwidth() {
		// note: maxValue + maxValue * 5% could be Long overflow
		return maxValue + maxValue / 20 + 1000;
	}

	public void setBandwidthLimit(final long value) {
		limit = value <= 0 ? 1 : value;
	}

	public long getBandwidthLimit() {
		return limit;
	}

	/**
	 * size is the caller's byte count since its last window reset, and a return of 0 tells it to
	 * restart counting. E.g. 1,000,000 bits after 2 s record 500,000 bit/s.
	 */
	public long calc(long size) {
		long s = System.nanoTime() - lastTick;
		long res = size * 8;

		if (s >= 1_000_000_000) {
			long val = (res * 1_000_000_000) / s; // bit per second
			lastTick = System.nanoTime();
			size = 0;
			if (val > maxValue)
				maxValue = val;
			lastBitsPerSec = val;
		}
		else if (limit > 0 && res >= limit) { // if it exceed limit
			int t = (int)((1_000_000_000 - s) / 1_000_000);
			if (t > 0) try {
				Thread.sleep(t);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}

		return size;
	}

	public int getOperationSize() {
		// Chunk size is one hundredth of a second's worth of bytes at the limit; e.g. 8,000 bit/s
		// gives 11.
		return (int)(limit > 0 ? (limit / 8 / 100 + 1) : 100_000_000);
	}

	public void close() {
		setAutoRandom(0);
	}
}

/*
 * Closes every socket registered in Connections on a timer, at a fixed or random interval, and
 * reschedules itself after each round. enable starts or stops the cycle, and the setters restart
 * it so new settings apply at once.
 */
package miv.astudio.debug;

import java.util.Timer;
import java.util.TimerTask;

public class AutoReconnect {

	private Timer timer = null;

	private int intervalSec = 10;
	private boolean randomFlag = false;
	private long reconnectTick = 0;

	public boolean isEnabled() {
		return timer != null;
	}

	public int getLeftTime() {
		int res = (int)((reconnectTick - System.nanoTime()) / 1_000_000_000);
		if (res < 0)
			res = 0;
		return res;
	}

	private synchronized void start() {
		final Timer t = new Timer("AutoReconnect");
		timer = t;
		// Random mode picks a delay from 1 ms up to twice the interval; e.g. 10 s gives roughly
		// 1..20001 ms.
		long interval = (int) (randomFlag ? (Math.random() * intervalSec * 2000.0 + 1) : (intervalSec * 1000));
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Connections.closeAll();
				synchronized (AutoReconnect.this) {
					// A timer that close or enable replaced after this task was scheduled must not
					// restart the cycle.
					if (timer != t)
						return;
					t.cancel();
					start();
				}
			}
		}, interval);
		// Records the deadline in nanoseconds so getLeftTime can count down whole seconds to it.
		reconnectTick = System.nanoTime() + interval * 1_000_000;
	}

	public synchronized void enable(boolean value) {
		close();
		if (value)
			start();
	}

	private synchronized void update() {
		enable(timer != null);
	}

	public int getIntervalValue() {
		return intervalSec;
	}

	public void setIntervalValue(int value) {
		if (value < 1)
			value = 1;
		intervalSec = value;
		update();
	}


	public boolean isRandom() {
		return randomFlag;
	}

	public void setRandom(boolean value) {
		randomFlag = value;
		update();
	}

	public synchronized void close() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}

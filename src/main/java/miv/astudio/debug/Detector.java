/*
 * Logs timing statistics under a name. start/stop pairs measure elapsed time, averages, extremes
 * and rate; fps measures the gap between successive calls; and bitrate sums byte counts into
 * per-second rates. Each name keeps its own StatItem in a map, guarded by that map or by the class
 * lock, and results go to the log prefixed with SIGN.
 */
package miv.astudio.debug;

import java.util.HashMap;

import miv.astudio.common.L;
import miv.astudio.common.Utils;

public class Detector {
	private static final String TAG = "Detector";

	private static final String SIGN = "### Detector ";

	/**
	 * Accumulators for one name; min and max start at the extreme long values so that the first
	 * sample replaces both.
	 */
	private class StatItem {
		public long startTick;
		public int countStart;
		public int countStop;
		public long intervalSum;
		public long intervalMax = Long.MIN_VALUE;
		public long intervalMin = Long.MAX_VALUE;
		public long firstStopTick;
		public long lastShowTick;
		public long valueSum;
		public long valueMax = Long.MIN_VALUE;
		public long valueMin = Long.MAX_VALUE;
	}

	private static HashMap<String, StatItem> hash = new HashMap<String, StatItem>();

	private static HashMap<String, StatItem> fps = new HashMap<String, StatItem>();

 	private static HashMap<String, StatItem> rate;

 	public synchronized static void bitrate(final String name, long  bytes) {
 		if (rate == null) {
 			rate = new HashMap<String, StatItem>();
 		}

 		StatItem si = rate.get(name);
 		if (si == null) {
			// StatItem is an inner class, so a throwaway Detector instance is needed to create it.
			si = new Detector().new StatItem();
			rate.put(name, si);
		}

		long tick = System.nanoTime();

		si.countStart++;
		si.valueSum += bytes;

		// The first call only records startTick. After that, once a second has passed, the rate
		// over the elapsed time is logged and the counters are reset. E.g. 250,000 bytes over 2 s
		// log 1,000,000 bit/s.
		if (tick - si.startTick >= 1_000_000_000) {

			if (si.startTick == 0)
				si.startTick = tick;
			else {
				double sec = ((double)tick - (double)si.startTick) / 1_000_000_000;
				L.s(SIGN + name + " bitrate: " + Utils.getBandwidthStr((long)((si.valueSum * 8) / sec)) + ", fps: " + (int)(si.countStart / sec));

				si.startTick -= 1_000_000_000;
				if (tick - si.startTick >= 1_000_000_000)
					si.startTick = tick;
				else
					si.startTick = tick - si.startTick;
				si.countStart = 0;
				si.valueSum = 0;
			}
		}
	}

	public static void fps(String name) {
		StatItem si = null;

		long tick = System.nanoTime();

		synchronized (fps) {
			si = fps.get(name);

			if (si == null) {
				si = new Detector().new StatItem();
				fps.put(name, si);
				si.lastShowTick = tick;
			}

		long inter;

		// The first call for a name only records the time, so intervals are measured from the
		// second call on.
		if (si.startTick > 0) {

			si.countStart++;
			si.countStop++;

			inter = tick - si.startTick;
			si.intervalSum += inter;

			if (inter > si.intervalMax)
				si.intervalMax = inter;

			if (inter < si.intervalMin)
				si.intervalMin = inter;


			if (tick - si.lastShowTick >= 1_000_000_000) {

				String postf = SIGN;
				if (name.length() > 0)
					postf = SIGN + "name: " + name + ", ";

				// Rate is the calls since the last log divided by the seconds since then; e.g. 30
				// calls over 1.5 s give 20.0. The division is done in integers before the cast to
				// double.
				if (tick - si.firstStopTick > 0)
					postf +=  "fps: " + (double)(si.countStop * 1_000_000_000L / (tick - si.lastShowTick)) + ", ";

				if (si.countStop > 1 && si.intervalSum != 0)
					postf += "mid: " + (si.intervalSum / 1_000 / si.countStop) + " (" + (si.intervalMax / 1_000) + "/" + (si.intervalMin / 1_000) + ")" + "Ms., ";
				si.lastShowTick = tick;
				// The interval that triggered the log seeds the new period, so counting restarts
				// at 1.
				si.countStop = 1;
				si.intervalSum = inter;
				si.intervalMax = Long.MIN_VALUE;
				si.intervalMin = Long.MAX_VALUE;

				L.s(postf.substring(0, postf.length() - 2));
			}
		}
		si.startTick = tick;
		}
	}

	public static void fps() {
		fps("");
	}

	public static void start() {
		start("");
	}

	/**
	 * Must be paired with stop under the same name.
	 */
	public static void start(final String name) {

		synchronized (hash) {

			StatItem si = hash.get(name);

			if (si == null) {
				si = new Detector().new StatItem();
				hash.put(name, si);
			}
			si.startTick = System.nanoTime();
			si.countStart++;

		}
	}

	public static void stop(final String name) {
		stop(name, 0, 0);
	}

	public static void stop() {
		stop("", 0, 0);
	}

	public static void stop1s() {
		stop("", 0, 1);
	}

	public static void stopInterval(int intervalSec) {
		stop("", 0, intervalSec);
	}

	public static void stopInterval(final String name, int intervalSec) {
		stop(name, 0, intervalSec);
	}

	public static void stop(String name, long valueMax, int intervalSec) {
		long tick = System.nanoTime();

		synchronized (hash) {

			StatItem si = hash.get(name);

			if (si == null) {
				L.e(TAG, "Start not found");
				return;
			}

			if (si.firstStopTick == 0)
				si.firstStopTick = tick;

			si.countStop++;

			// Unequal counts mean a start without a stop or the reverse; the sample is dropped
			// with an error.
			if (si.countStart != si.countStop) {
				L.e(TAG, "Start count != end count, start: " + si.countStart + ", end: " + si.countStop);
				return;
			}

			long inter = tick - si.startTick;

			si.intervalSum += inter;

			if (inter > si.intervalMax)
				si.intervalMax = inter;

			if (inter < si.intervalMin)
				si.intervalMin = inter;

			si.valueSum += valueMax;

			if (valueMax > si.valueMax)
				si.valueMax = valueMax;

			if (valueMax < si.valueMin)
				si.valueMin = valueMax;

			// With intervalSec set, statistics keep accumulating but are logged at most once per
			// that many seconds; 0 logs every stop.
			if (intervalSec != 0 && tick - si.lastShowTick < 1_000_000_000L * intervalSec)
				return;

			si.lastShowTick = tick;

				String postf = SIGN;
				if (name.length() > 0)
					postf = SIGN + "name: " + name + ", ";

				postf += "inter: " + (inter / 1_000) + " Mus., count: " + si.countStop + ", ";

				if (valueMax != 0)
					postf += "val: " + valueMax + ", ";

				if (tick - si.firstStopTick > 0)
					postf += "fps: " + (double) (si.countStop * 1_000_000_000L / (tick - si.firstStopTick)) + ", ";

				if (si.countStop > 1) {

					if (si.intervalSum != 0)
						postf += "mid: " + (si.intervalSum / 1_000 / si.countStop) + " (" + (si.intervalMax / 1_000) + "/" + (si.intervalMin / 1_000) + ") Mus., ";
					
					if (si.valueSum != 0)
						postf += "mid: " + ((si.valueSum / si.countStop)) + " (" + si.valueMax + "/" + si.valueMin + "), ";
				}

				// Drops the trailing ", " left by the last part appended.
				L.s(postf.substring(0, postf.length() - 2));
		}
	}

}

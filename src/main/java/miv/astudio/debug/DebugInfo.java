/*
 * Shows a once-a-second line of module debug text, CPU use and memory use in the activity's debug
 * TextView. open creates one instance that schedules itself on its own Timer. run builds the text
 * on that timer thread and stores it in textInfo, and update copies it into the view, so callers
 * must call update from the UI thread to see it. close hides the view and cancels the timer.
 */
package miv.astudio.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.modules.Core;
import miv.astudio.modules.sources.Sources;

public class DebugInfo extends TimerTask {
	private static final String TAG = "DebugInfo";

	/**
	 * Single live instance: open does nothing while it exists, and close clears it.
	 */
	private static DebugInfo inst;

	private volatile Timer timer;
	private TextView textView;
	private String textInfo;

	/**
	 * Earlier samples are kept between runs so that each run reports the change since the last
	 * one.
	 */
	private long workAMBefore;
	private long tickBefore;
	private int numberOfCores;
	private ActivityManager activityManager;

	private long totalBefore;
	private long workBefore;

	public static void open(MainActivity activity) {
		if (inst == null)
			inst = new DebugInfo((TextView)activity.findViewById(R.id.debugTextView));
	}

	public static void close(MainActivity activity) {
		activity.findViewById(R.id.debugTextView).setVisibility(View.GONE);
		if (inst != null)
			inst.end();
		inst = null;
	}

	public static void update() {
		if (inst != null) {
			inst.updateInfo();
		}
	}

	private void updateInfo() {
		if (textView != null && textInfo != null)
			textView.setText(textInfo);
	}

	public DebugInfo (TextView tv) {
		try {
			textView = tv;
			tv.setVisibility(View.VISIBLE);

			timer = new Timer("DebugInfo");
			timer.schedule(this, 0, 1000);
		} catch (Exception e) {
			L.e(TAG, "DebugInfo", e);
		}
	}

	private void end() {
		timer.cancel();
	}

	@Override
	public void run() {
		ThreadEx.setUncaughtException(TAG);

		StringBuffer sbInfo = new StringBuffer();
		try {
			// Module failures are swallowed so that the CPU and memory figures are still gathered.
			Modules.getModule(Sources.class).getDebugInfo(sbInfo);
			Modules.getModule(Core.class).getDebugInfo(sbInfo);
		}
		catch (Exception e) {}

		// get cpu usage
		try {
			if (numberOfCores == 0) {
				numberOfCores = Utils.getNumberOfCores();
				if (numberOfCores <= 0) numberOfCores = 1;
			}
            long work;
			long total;
			BufferedReader reader = null;
			// From API 26 on, the system-wide counters stay 0, which skips the system percentage
			// below.
			if (Build.VERSION.SDK_INT >= 26) {
                work = 0;
                total = 0;
            }
            else try {
                reader = new BufferedReader(new FileReader("/proc/stat"));
                //  0 - signature
                //  1 - user
                //  2 - nice
                //  3 - system
                //  4 - idle
                //  5 - iowait
                //  6 - irq
                //  7 - softirq
                //  8 - steal
                //  9 - guest
				// 10 - guest_nice
                String []strArr = reader.readLine().split("[ ]+", 9);

                // The first line of /proc/stat is the aggregate cpu row; busy time is
                // user+nice+system, and the total adds idle, iowait, irq and softirq.
                work = Long.parseLong(strArr[1]) + Long.parseLong(strArr[2]) + Long.parseLong(strArr[3]);
                total = work + Long.parseLong(strArr[4]) + Long.parseLong(strArr[5]) + Long.parseLong(strArr[6]) + Long.parseLong(strArr[7]);
                reader.close();
            }
            finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (Exception ce2) {}
            }

			long tickAM;
			try {
				// Zero-based fields 13 to 16 of the process stat line are the user, system and
				// waited-for-children CPU times, in clock ticks.
				reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/stat"));
				// 13 - utime
				// 14 - stime
				// 15 - cutime
				// 16 - cstime
				String []strArr = reader.readLine().split("[ ]+", 18);

				tickAM = Long.parseLong(strArr[13]) + Long.parseLong(strArr[14]) + Long.parseLong(strArr[15]) + Long.parseLong(strArr[16]);
				reader.close();
			}
			finally {
				if (reader != null)
					try { reader.close(); } catch (Exception ce) {}
			}

			long diffAM = tickAM - workAMBefore;
			int procent = 0;
			int aver = 0;
			workAMBefore = tickAM;

			long tick = System.nanoTime();
			if (tickBefore != 0) {
				// Process ticks per whole second per core; e.g. 50 ticks in 1 s on 2 cores give
				// 25. aver does the same over all time since A.startTick.
				long diff = (tick - tickBefore) / 1_000_000_000;
				procent = diff != 0 ? (int)(diffAM / diff / numberOfCores) : 0;
				aver = (int)(tickAM / ((tick - A.startTick) / 1_000_000_000) / numberOfCores);
			}
			tickBefore = tick;

			int procentSys = 0;

			// On the first sample the earlier totals are 0, so the figure covers the time since
			// boot.
			if (total != 0) {
				long totalDiff = total - totalBefore;
				long workDiff = work - workBefore;
				totalBefore = total;
				workBefore = work;

				if (totalDiff != 0)
					procentSys = (int)(100 * workDiff / totalDiff);
			}

			sbInfo.append("CPU: " + procent + "(" + aver + ")" + "%" + (procentSys != 0 ? (" " + procentSys + "%") : ""));
		} catch (Exception e) {
			L.i(TAG, "getCPU", e);
		}

		try {
			if (activityManager == null)
				activityManager = (ActivityManager) A.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

			if (activityManager != null) {
				android.os.Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
				if (memInfo != null && memInfo.length > 0) {

					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(mi);

					if (sbInfo.length() > 0)
						sbInfo.append(", ");
					// PSS in KB is turned into MB and shown as a share of the large memory class;
					// e.g. 128 MB of 512 gives 25%.
					int m = memInfo[0].getTotalPss() / 1024;
					int lim = activityManager.getLargeMemoryClass();
					sbInfo.append("MEM: " + (m * 100 / lim) + "% " + lim + "Mb");
				}
			}

		} catch (Exception e) {
			L.e(TAG, "getMemory", e);
		}

		textInfo = sbInfo.toString();
	}
}

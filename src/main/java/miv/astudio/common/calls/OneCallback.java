/*
 * Wraps a CallStr so it fires at most once, unless end() runs first. The first back() call, or a
 * "Timeout" result after the given milliseconds, hands its string to the wrapped callback on a
 * thread started through ThreadEx, and that also cancels the timer. backFlag stops later back()
 * calls from starting threads. workFlag, cleared by that thread or by end(), decides whether
 * delivery still happens.
 */
package miv.astudio.common.calls;

import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;

public class OneCallback implements CallStr {
	private final static String TAG = "OneCallback";
	private boolean workFlag = true, backFlag = false;
	private final CallStr callObjs;
	private final Timer timer;

	public OneCallback(long timeout, CallStr callObjs) {
		this.callObjs = callObjs;
		timer = new Timer("OneCallback");
		// A timeout of zero or less schedules nothing, so only back() or end() can settle the
		// callback.
		if (timeout > 0)
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						back("Timeout");
					} catch (Exception e) {
						L.e(TAG, "timeout", e);
					}
				}
			}, timeout);
	}

	@Override
	public void back(String result) {
		boolean back;
		synchronized (this) {
			back = backFlag;
			backFlag = true;
		}
		if (!back)
			ThreadEx.start(TAG, () -> {
				boolean work;
				synchronized (this) {
					work = workFlag;
					if (workFlag)
						workFlag = false;
				}
				if (work)
					try {
						timer.cancel();
						callObjs.back(result);
					} catch (Exception e) {
						L.e(TAG, "back", e);
					}
			});
	}

	public boolean isWork() {
		synchronized (this) {
			return workFlag;
		}
	}

	public void end() {
		synchronized (this) {
			backFlag = true;
			workFlag = false;
		}
		timer.cancel();
	}
}

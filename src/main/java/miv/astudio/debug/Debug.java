/*
 * Debug-mode hooks: init turns debug mode on for device ids listed in AppConfig, and the service
 * and activity hooks apply debug preferences only while DEBUG_MODE is set, though initActivity
 * runs the tests regardless. Helpers throw a test exception, throw one once after a timeout, and
 * print the caller's stack.
 */
package miv.astudio.debug;

import java.util.Locale;

import miv.astudio.base.AppConfig;
import miv.astudio.base.MainActivity;
import miv.astudio.common.DeviceId;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.debug.tests.Tests;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.ServiceCtrl;

public class Debug {

	private final static String TAG = "Debug";

	private static long exByTimeoutTick;

	private static boolean showDialogFlag;

	// For test
	public static void ex() {
		throw new RuntimeException("test");
	}

	public static  void init() {
		if (!Pref.is(P.DEBUG_MODE)) {
			String id = DeviceId.getId();
			String []ids = AppConfig.DEF_DEBUG_DEVIE_IDS;
			for (String id2 : ids) {
				if (id2.equals(id)) {
					Pref.putBool(P.DEBUG_MODE, true);
					break;
				}
			}
		}
	}

	public static boolean isEnabled() {
		return Pref.getBool(P.DEBUG_MODE, false);
	}

	public static void createService(ServiceCtrl ctrl) {
		if (!isEnabled())
			return;

		if (!Pref.getBool(P.DEBUG_ADD_FIRST_SERVICE)) {
			synchronized (Config.apply()) {
				RootCfg.getShowTaskCfg().setSaveStartServicesState(true);
			}
		}
	}

	public static void createActivity(MainActivity activity) {
		if (!isEnabled())
			return;

		if (Pref.getBool(P.DEBUG_ENABLE_EN_LOCALE)) {
			activity.setLocale(new Locale("en"));
		}
	}

	public static void initActivity(MainActivity activity) {
		showDialogFlag = true;
		try {
			Tests.runTests();
		} catch (Exception e) {
			L.e(TAG, "~initActivity", e);
		}
	}

	public static void exByTimeout(int sec) {
		// exByTimeoutTick is 0 until the first call, which sets the deadline, and -1 once the
		// exception has been thrown, so it fires only once per process. E.g. with sec 5, the first
		// call made more than 5 s after the first call throws.
		if (exByTimeoutTick != -1) {
			if (exByTimeoutTick == 0) {
				exByTimeoutTick = System.nanoTime() + (long)sec * 1_000_000_000;
			}
			if (System.nanoTime() > exByTimeoutTick) {
				exByTimeoutTick = -1;
				ex();
			}
		}
	}

	public static void sleep() {
		if (isEnabled()) {
			try {
				Thread.sleep(1_000_000_000);
			} catch (InterruptedException e) {}
		}
	}

	public static void showStackTrace() {
		showStackTrace("");
	}

	public static void showStackTrace(String msg) {
		try {
			throw new Exception("");
		} catch (Exception e) {
			L.s("StackTrace: " + msg);
			printStackTrace();
		}
	}

	public static void printStackTrace() {
		StackTraceElement []list = Thread.currentThread().getStackTrace();
		boolean start = false;
		for (StackTraceElement el : list) {
			String s = "" + el;

			// Printing starts only after a frame of this class is seen. That skips the
			// getStackTrace frames and Debug's own frames, so only the callers are listed.
			if (!s.startsWith("miv.astudio.debug.Debug")) {
				if (start)
					L.s("" + el);
			}
			else
				start = true;
		}
	}
}

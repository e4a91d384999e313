/*
 * Appends text to files in an AStudio folder under external storage. Log lines go to a per-day
 * file named from a six-character date, and raw data goes to a named file. Both write paths open
 * the file in append mode while holding the lock on the shared formatter, so writes from different
 * threads do not interleave. Any failure is dropped without a trace.
 */
package miv.astudio.common.files;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import miv.astudio.common.L;
import miv.astudio.common.calls.CallBool;
import miv.astudio.ui.utils.PermissionsRequester;

public class FileLogger {
	/**
	 * SimpleDateFormat is not thread-safe, so every use of it below holds its lock.
	 */
	private final static SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

	private static String padTwoDigits(int val) {
		String str = Integer.toString(val);
		if (str.length() == 1)
			str = "0" + str;
		return str;
	}

	/**
	 * Builds a two-digit year since 2000, then the month and day, each padded. For example, month
	 * index 0 plus one pads to "01". Returns an empty string if anything throws.
	 */
	private static String get6CharDate() {
		String date = "";
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeZone(TimeZone.getDefault());
			Date d = new Date();
			d.setTime(System.currentTimeMillis());
			c.setTime(d);
			date = padTwoDigits(c.get(Calendar.YEAR) - 2000) + padTwoDigits(c.get(Calendar.MONTH) + 1) + padTwoDigits(c.get(Calendar.DATE));
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * Lets getFolder call mkdirs only on its first call in the process.
	 */
	private static boolean createFolderFlag = false;
	public static String getFolder() {
		String folder = Environment.getExternalStorageDirectory() + "/AStudio/";
		if (!createFolderFlag) {
			new File(folder).mkdirs();
			createFolderFlag = true;
		}
		return folder;
	}

	public static void addLog(String text) {
		// The line is written once the permission check reports back, whatever the result.
		PermissionsRequester.check(new CallBool() {
			@Override
			public void back(boolean result) {
				L.t("addLog " + result);
				addLog("", "LOG", "", text, null);
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void addLog(String source, String type, String tag, String log, String exception) {
		FileOutputStream fos = null;
		try {
			String folder = getFolder();
			String time;
			synchronized (format) {
				time = format.format(new Date());
			}
			if (exception != null)
				exception = "\r\n" + exception;
			else
				exception = "";
			// With an empty source and tag, as addLog(text) passes, the line reads as the time,
			// "LOG", a lone "/", then the text, ending in CRLF.
			byte[] byteBuffer = (time + " " + type + " " + source + "/" + tag + " " + log + exception + "\r\n").getBytes(StandardCharsets.UTF_8);
			synchronized (format) {
				fos = new FileOutputStream(folder + get6CharDate() + "_1.39.log", true);
				fos.write(byteBuffer);
			}
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}


	public static void addFile(String name, String text) {
		addFile(name, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void addFile(String name, byte[] bytes) {
		FileOutputStream fos = null;
		try {
			String folder = getFolder();
			synchronized (format) {
				fos = new FileOutputStream(folder + name, true);
				fos.write(bytes);
			}
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}

package miv.astudio.common;

import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;

/**
 * The application log. Every line goes to android.util.Log and into a bounded buffer that
 * getLogs() returns. Toasts (t, ts) and error dialogs (e, f with P.SHOW_ERROR on) are sent to the
 * activity handler as TOAST and SHOW_ERROR. A message starting with "~" is an expected error: it
 * is logged only. Safe to call from any thread.
 */
public class L {
    private static final String TAG = "L";
    private static final int MAX_LINES = 1000;

    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static final HashSet<String> uniqueErrors = new HashSet<>();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Runs before Pref.init, so it must not read preferences.
     */
    public static void init() {
        synchronized (lines) {
            lines.clear();
            uniqueErrors.clear();
        }
        add("I", TAG, "init", null);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        add("E", tag, msg, t);
        showError("ERROR", tag, msg, t);
    }

    /**
     * An error inside a per-frame loop: logged once per distinct tag and message.
     */
    public static void eu(String tag, String msg) {
        synchronized (lines) {
            if (!uniqueErrors.add(tag + " " + msg)) return;
        }
        e(tag, msg);
    }

    public static void f(String tag, String msg, Throwable t) {
        Log.e(tag, "FATAL " + msg, t);
        add("F", tag, msg, t);
        showError("FATAL", tag, msg, t);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        add("W", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
        add("I", tag, msg, t);
    }

    /**
     * Debug and statistics line without a tag.
     */
    public static void s(String msg) {
        Log.d("S", String.valueOf(msg));
        add("D", "S", msg, null);
    }

    /**
     * Plain print for the debug tests.
     */
    public static void ps(String msg) {
        System.out.println(msg);
        Log.d("PS", String.valueOf(msg));
    }

    public static void t(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    public static void t(int resId) {
        t(A.s(resId));
    }

    public static void ts(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Recent lines, oldest first.
     */
    public static String getLogs() {
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static void toast(String msg, int length) {
        i("Toast", msg);
        MessagesHandler handler = Modules.getActivityHandler();
        if (handler != null) {
            handler.send(TAG, Messages.TOAST, msg, length);
        }
    }

    private static void showError(String type, String tag, String msg, Throwable t) {
        if (msg != null && msg.startsWith("~")) return;
        // Pref is not there yet while A.onCreate runs L.init.
        if (Pref.getInstance() == null || !Pref.getBool(P.SHOW_ERROR, false)) return;
        MessagesHandler handler = Modules.getActivityHandler();
        if (handler != null) {
            handler.send(TAG, Messages.SHOW_ERROR, type, tag + " " + msg, t != null ? Log.getStackTraceString(t) : null);
        }
    }

    private static void add(String level, String tag, String msg, Throwable t) {
        String line;
        synchronized (timeFormat) {
            line = timeFormat.format(new Date());
        }
        line += " " + level + " " + tag + ": " + msg;
        if (t != null) {
            line += "\n" + Log.getStackTraceString(t);
        }
        synchronized (lines) {
            lines.addLast(line);
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }
}

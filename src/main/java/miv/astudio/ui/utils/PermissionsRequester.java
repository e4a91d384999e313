/*
 * Asks the user for runtime permissions one request at a time and reports to each caller whether
 * all of its permissions ended up granted. check queues a CallbackTimer, and only the head of
 * requestQueue is active. request posts the head to the activity handler, and requestPermissions,
 * given an activity, shows the system dialog. When the head finishes, whether through
 * onRequestPermissionsResult, its 30-second timer or finding nothing left to ask, it is removed
 * and the next head is requested. init must run before any other call, since it creates the shared
 * lock and the queue.
 */
package miv.astudio.ui.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.calls.CallBool;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;

public class PermissionsRequester {
    private static final String TAG = "PermissionsRequester";
    private static long initTick;
    private static int requestCodeCounter;
    private static LinkedList<CallbackTimer> requestQueue;
    private static Object sync;

    public static void init() {
        sync = new Object();
        requestQueue = new LinkedList<>();
        requestCodeCounter = 0;
        initTick = System.nanoTime();
    }

    /**
     * Returns the permissions not yet granted; below API 23 the list is always empty, since
     * permissions there are granted at install.
     */
    private static LinkedList<String> getNeedsPermissions(String... permissions) {
        LinkedList<String> result = new LinkedList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : permissions) {
                if (A.getInstance().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                    result.add(p);
            }
        }
        return result;
    }

    public static void check(CallBool afterCheck, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getNeedsPermissions(permissions).size() != 0) {
            //получить обработчик активити
            MessagesHandler handler = Modules.getActivityHandler();
            // It waits only within 3 seconds of init: up to 100 polls of 30 ms, about 3 s more.
            // Later, a missing handler fails at once.
            if (handler == null && System.nanoTime() - initTick < 3000000000L) {
                //ждем 3 секунды активити
                int i = 0;
                while ((handler = Modules.getActivityHandler()) == null && i++ < 100) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (handler == null) {
                //не дождались
                afterCheck.back(false);
            } else {
                //добавить в список запроса
                CallbackTimer callbackTimer = new CallbackTimer(afterCheck, permissions);
                synchronized (sync) {
                    requestQueue.add(callbackTimer);
                    // Size 1 means this is the only entry, so it starts now; otherwise it waits
                    // until the entries ahead of it finish.
                    if (requestQueue.size() == 1) {
                        callbackTimer.request();
                    }
                }
            }
        } else {
            afterCheck.back(true);
        }
    }

    /**
     * Completes the entry whose code matches, then requests the current head even if nothing
     * matched. The requestCode guard in requestPermissions keeps a head that was already asked
     * from showing a second dialog.
     */
    public static void onRequestPermissionsResult(int requestCode) {
        synchronized (sync) {
            Iterator<CallbackTimer> i = requestQueue.iterator();
            while (i.hasNext()) {
                CallbackTimer c = i.next();
                if (c.requestCode == requestCode) {
                    c.callback();
                    i.remove();
                    break;
                }
            }
            if (requestQueue.size() > 0) {
                requestQueue.getFirst().request();
            }
        }
    }

    /**
     * One queued request that is also its own 30-second timeout timer. The timeout starts at
     * construction, so time spent waiting in the queue counts toward it.
     */
    public static class CallbackTimer extends Timer {
        private CallBool call;
        private String[] permissions;
        /**
         * -1 means the system dialog has not yet been shown for this entry.
         */
        private int requestCode = -1;

        private CallbackTimer(CallBool call, String... permissions) {
            this.call = call;
            this.permissions = permissions;
            this.schedule(new TimerTask() {
                @Override
                public void run() {
                    ThreadEx.setUncaughtException("CallbackTimer");
                    synchronized (sync) {
                        //по тайм-ауту вернуть результат
                        callback();
                        requestQueue.remove(CallbackTimer.this);
                        if (requestQueue.size() > 0) {
                            requestQueue.getFirst().request();
                        }
                    }
                }
            }, 30000);
        }

        public void requestPermissions(Activity activity) {
            synchronized (sync) {
                // With no activity handler left, every pending caller is completed with its
                // current grant status and the queue is dropped.
                if (Modules.getActivityHandler() == null) {
                    for (CallbackTimer c : requestQueue) {
                        c.callback();
                    }
                    requestQueue.clear();
                } else {
                    try {
                        LinkedList<String> permissions = getNeedsPermissions(this.permissions);
                        // Permissions may have been granted since check ran, for example by an
                        // earlier entry asking for the same one, so this entry finishes without a
                        // dialog.
                        if (permissions.size() == 0) {
                            //все разрешено
                            callback();
                            requestQueue.remove(this);
                            if (requestQueue.size() > 0) {
                                requestQueue.getFirst().request();
                            }
                        } else if (requestCode == -1) {
                            // Codes count up from 0 after each init; onRequestPermissionsResult
                            // matches on this value.
                            requestCode = requestCodeCounter++;
                            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
                        }
                    } catch (Exception e) {
                        L.e(TAG, "requestPermissions run", e);
                        for (CallbackTimer c : requestQueue) {
                            c.callback();
                        }
                        requestQueue.clear();
                    }
                }
            }
        }

        /**
         * Every caller holds sync, which guards the queue walked here. Any failure completes and
         * clears every pending entry.
         */
        private void request() {
            try {
                MessagesHandler handler = Modules.getActivityHandler();
                if (handler == null) {
                    for (CallbackTimer c : requestQueue) {
                        c.callback();
                    }
                    requestQueue.clear();
                } else
                    handler.send(TAG, Messages.SRVtoACT_REQUEST_PERMISSIONS, this);
            } catch (Exception e) {
                L.e(TAG, "request", e);
                for (CallbackTimer c : requestQueue) {
                    c.callback();
                }
                requestQueue.clear();
            }
        }

        /**
         * Runs the caller at most once: call is cleared afterwards and the timer cancelled, so a
         * result that arrives after a timeout is ignored. The boolean is true only if every
         * requested permission is granted at that moment.
         */
        synchronized private void callback() {
            if (call != null) {
                this.cancel();
                try {
                    call.back(getNeedsPermissions(permissions).size() == 0);
                } catch (Exception e) {
                    L.e(TAG, "callback", e);
                }
                call = null;
            }
        }
    }
}

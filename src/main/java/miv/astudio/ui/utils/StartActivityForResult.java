/*
 * Tracks pending activity-for-result requests and delivers at most one result to each.
 * requestResult registers an Item under a new code and starts a timer task that runs at once and
 * then every 5 seconds. The task sends the intent to the activity handler, or relaunches
 * MainActivity while no handler exists, and fails items that never get a handler or that time out.
 * onActivityResult and close remove items and pass their results to the callbacks. Negative codes
 * mark outcomes produced here rather than by the started activity.
 */
package miv.astudio.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;

public class StartActivityForResult {
    public static final int RESULT_TIMEOUT = -100;
    public static final int RESULT_ACTIVITY_NOT_FOUND = -101;
    public static final int RESULT_ENDWORK = -102;
    public static final int RESULT_REQUEST_ACTIVITY_NOT_FOUND = -103;
    public static final int RESULT_REQUEST_ACTIVITY_ERROR = -104;
    private static final String TAG = "StartActivityForResult";
    /**
     * Incremented before each use, so the first code issued is 4001.
     */
    private int requestCode = 4000;
    private LinkedList<Item> items = new LinkedList<>();
    private Timer timer = null;

    /**
     * A launch failure is reported as a result for the same code, so the waiting item is completed
     * instead of being left pending.
     */
    public void startActivityForResult(Activity activity, Intent i, int requestCode) {
        try {
            activity.startActivityForResult(i, requestCode);
        } catch (ActivityNotFoundException e) {
            L.e(TAG, "startActivityForResult", e);
            onActivityResult(requestCode, RESULT_REQUEST_ACTIVITY_NOT_FOUND, null);
        } catch (Exception e) {
            L.e(TAG, "startActivityForResult", e);
            onActivityResult(requestCode, RESULT_REQUEST_ACTIVITY_ERROR, null);
        }
    }

    /**
     * Passes the callback to ThreadEx.start instead of calling it inline under this object's lock;
     * its exceptions are only logged.
     */
    private void callBack(Item item, int resultCode, Intent i) {
        ThreadEx.start(TAG, () -> {
            try {
                item.call.back(item.requestCode, resultCode, i);
            } catch (Exception e) {
                L.e(TAG, "callBack", e);
            }
        });
    }

    /**
     * Registers a callback with no intent to launch. The item is checked for the 3-minute timeout
     * only while a timer started by another request is running.
     */
    public int waitingResult(Call call) {
        return requestResult(null, call);
    }

    public int requestResult(Intent i, boolean activateActivity, Call call) {
        synchronized (this) {
            requestCode++;
            Item item = new Item(requestCode, i, activateActivity, call);
            items.add(item);
            // Each intent request replaces any running timer with a new one that fires
            // immediately, so the new item is dispatched without a 5-second wait.
            if (i != null) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer(TAG);
                timer.schedule(new MyTimerTask(), 0, 5000);
            }
            return requestCode;
        }
    }

    public int requestResult(Intent i, Call call) {
        return requestResult(i, true, call);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        synchronized (this) {
            Iterator<Item> it = items.iterator();
            while (it.hasNext()) {
                Item i = it.next();
                // There is no break: every item sharing the code is completed.
                if (i.requestCode == requestCode) {
                    it.remove();
                    callBack(i, resultCode, intent);
                }
            }
        }
    }

    /**
     * Pending items get RESULT_ENDWORK, so no caller is left waiting after shutdown.
     */
    public void close() {
        synchronized (this) {
            for (Item i : items) {
                callBack(i, RESULT_ENDWORK, null);
            }
            items.clear();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    public interface Call {
        void back(int requestCode, int resultCode, Intent intent);
    }

    private static class Item {
        private final int requestCode;
        private final Intent intent;
        private final Call call;
        private final long startTick = System.nanoTime();
        /**
         * Remaining ticks to find an activity handler. 0 means dispatched or given up, and the
         * item then only waits for its result or the timeout.
         */
        private int startActivityCount = 4;
        /**
         * Set from activateActivity; when false, the item has no 3-minute limit.
         */
        private boolean timeoutFlag;

        public Item(int requestCode, Intent intent, boolean timeoutFlag, Call call) {
            this.requestCode = requestCode;
            this.intent = intent;
            this.timeoutFlag = timeoutFlag;
            this.call = call;
        }
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                MessagesHandler handler = Modules.getActivityHandler();
                synchronized (StartActivityForResult.this) {
                    Iterator<Item> it = items.iterator();
                    // Limits MainActivity to one launch per tick, however many items are waiting.
                    boolean mainLaunched = false;
                    while (it.hasNext()) {
                        Item i = it.next();
                        // Dispatch phase: if a handler is present, it sends the intent once and
                        // the phase ends. Without a handler the count drops each tick: from 4, the
                        // ticks at 0, 5 and 10 s relaunch MainActivity (3, 2 and 1 left), and the
                        // tick at 15 s fails the item with RESULT_ACTIVITY_NOT_FOUND.
                        if (i.startActivityCount != 0) {
                            if (handler != null) {
                                if (i.intent != null)
                                    handler.send(TAG, Messages.SRVtoACT_START_ACTIVITY_FOR_RESULT, i.intent, i.requestCode);
                                i.startActivityCount = 0;
                            } else if (i.startActivityCount > 0) {
                                i.startActivityCount--;
                                if (i.startActivityCount == 0) {
                                    it.remove();
                                    callBack(i, RESULT_ACTIVITY_NOT_FOUND, null);
                                } else if (!mainLaunched) {
                                    // Запускаем главную
                                    Intent ai = new Intent(A.getInstance(), MainActivity.class);
                                    ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    A.getInstance().startActivity(ai);
                                    mainLaunched = true;
                                }
                            }
                        } else if (i.timeoutFlag) {
                            // 3 × 60 × 10^9 ns is 180 s, measured from when the item was created
                            // rather than from dispatch.
                            if (System.nanoTime() - i.startTick > 3 * 60 * 1000000000L) {
                                it.remove();
                                callBack(i, RESULT_TIMEOUT, null);
                            }
                        }
                    }
                    // With nothing pending the timer stops; the next intent request starts a new
                    // one.
                    if (items.size() == 0) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "run", e);
            }
        }
    }
}

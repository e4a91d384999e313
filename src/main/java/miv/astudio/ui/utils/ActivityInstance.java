/*
 * Holds the current MainActivity and runs callbacks against it on the UI thread. setMainActivity
 * swaps the reference under the object's lock, and runOnUiThread takes the same lock, so a
 * callback never sees the activity change during its call. Off the main thread the callback is
 * posted to the activity, and a 5-second timer races it. Whichever of the two runs first calls
 * back, and the other does nothing. When no activity is set, or the UI thread does not get to the
 * posted callback within 5 seconds, the callback receives null.
 */
package miv.astudio.ui.utils;

import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import miv.astudio.base.MainActivity;
import miv.astudio.common.L;

@SuppressWarnings("WeakerAccess")
public class ActivityInstance {
    private static final String TAG = "ActivityInstance";
    private MainActivity mainActivity;

    public void setMainActivity(MainActivity mainActivity) {
        synchronized (this) {
            this.mainActivity = mainActivity;
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void runOnUiThread(CallMainActivity call) {

        // Already on the main thread, so the callback runs directly, even if mainActivity is null.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            //в основном потоке
            synchronized (this) {
                call.back(mainActivity);
            }
        } else {
            synchronized (this) {
                if (mainActivity != null) {
                    // Shared by the timer task and the posted runnable; getAndSet lets only the
                    // first of them invoke the callback.
                    AtomicBoolean endFlag = new AtomicBoolean(false);

                    //таймер, если не вызовется
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                synchronized (ActivityInstance.this) {
                                    if (!endFlag.getAndSet(true)) {
                                        call.back(null);
                                    }
                                }
                            } catch (Exception e) {
                                L.e(TAG, "TimerTask", e);
                            }
                            timer.cancel();
                        }
                    }, 5000);

                    mainActivity.runOnUiThread(() -> {
                        try {
                            // Inside a lambda, this is still the ActivityInstance, so this locks
                            // the same monitor as the timer task.
                            synchronized (this) {
                                if (!endFlag.getAndSet(true)) {
                                    timer.cancel();
                                    call.back(mainActivity);
                                }
                            }
                        } catch (Exception e) {
                            L.e(TAG, "runOnUiThread", e);
                        }
                    });
                    return;
                }
            }
            call.back(null);
        }
    }

    public interface CallMainActivity {
        void back(MainActivity mainActivity);
    }
}

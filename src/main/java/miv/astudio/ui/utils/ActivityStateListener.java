/*
 * Records whether the activity is started and broadcasts each change to the registered listeners.
 * Every access to the list is guarded by the list's own monitor, so adding or removing listeners
 * from other threads does not collide with a broadcast in progress. The flag itself is written
 * outside that lock.
 */
package miv.astudio.ui.utils;

import java.util.LinkedList;

import miv.astudio.common.L;

@SuppressWarnings("WeakerAccess")
public class ActivityStateListener {
    private static final String TAG = "ActivityStateListener";
    private final LinkedList<ActivityStartStop> activityStateListeners = new LinkedList<>();
    private boolean startFlag;

    public void clearActivityListeners() {
        synchronized (activityStateListeners) {
            activityStateListeners.clear();
        }
    }

    public boolean isStarted() {
        return startFlag;
    }

    /**
     * The flag is stored before listeners run, so isStarted already reflects the new state inside
     * their callbacks.
     */
    public void setActivityState(boolean flag) {
        this.startFlag = flag;
        synchronized (activityStateListeners) {
            for (ActivityStartStop a : activityStateListeners) {
                // A failing listener is logged and skipped, so the rest still hear the change.
                try {
                    a.activityState(flag);
                } catch (Exception e) {
                    L.e(TAG, "setActivityState", e);
                }
            }
        }
    }

    public void addActivityListener(ActivityStartStop a) {
        synchronized (activityStateListeners) {
            activityStateListeners.add(a);
        }
    }

    public void removeActivityListener(ActivityStartStop a) {
        synchronized (activityStateListeners) {
            activityStateListeners.remove(a);
        }
    }

    public interface ActivityStartStop {
        void activityState(boolean start);
    }
}

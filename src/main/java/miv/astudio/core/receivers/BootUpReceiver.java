/*
 * Opens MainActivity in a new task when a broadcast arrives, but only if the AUTOSTART preference
 * is set.
 */
package miv.astudio.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import miv.astudio.base.MainActivity;
import miv.astudio.common.P;
import miv.astudio.common.Pref;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Pref.getBool(P.AUTOSTART))
        {
            Intent activityIntent = new Intent(context, MainActivity.class);
            // A broadcast receiver's context is not an activity, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }
}

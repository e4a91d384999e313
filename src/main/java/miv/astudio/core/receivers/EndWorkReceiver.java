/*
 * Calls A.exit() when a broadcast arrives, and logs any exception rather than letting it leave
 * onReceive.
 */
package miv.astudio.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import miv.astudio.base.A;
import miv.astudio.common.L;

public class EndWorkReceiver extends BroadcastReceiver {
    private final static String TAG = "EndWorkReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            A.exit();
        } catch (Exception exc)  {
            L.e(TAG, "onReceive", exc);
        }
    }
}

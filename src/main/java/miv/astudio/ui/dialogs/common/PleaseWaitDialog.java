/*
 * A progress dialog the user cannot cancel. It checks itself every 250 ms on the activity handler
 * and closes when the AtomicBoolean at index 0 becomes true, or when the seconds limit at index 1
 * is exceeded.
 */
package miv.astudio.ui.dialogs.common;

import android.view.Gravity;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import miv.astudio.R;
import miv.astudio.base.Modules;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class PleaseWaitDialog extends DialogFragmentEx implements Runnable {

    private long buildTick;

    @Override
    public void run() {

        if(isDismiss()) return;
        if(getParams().isExists()&&((AtomicBoolean)getParams().get()).get()){
            dismiss();
            return;
        }
        // Integer division truncates and the comparison is strict. So a limit of 5 closes once 6
        // full seconds have passed.
        if(getParams().isExists(1)&&(System.nanoTime()-buildTick)/1000000000>getParams().getInt(1)){
            dismiss();
            return;
        }

        MessagesHandler handler = Modules.getActivityHandler();
        // With no activity handler, polling stops and only an outside dismiss closes the dialog.
        if(handler!=null) handler.postDelayed(this, 250);

    }

    @Override
    public void build() {

        buildTick = System.nanoTime();

        addSpace();
        TextView textView = addTextView(R.string.please_wait); textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER);
        addProgressBar();
        addSpace(16);
        setCancelOff();
        // The first check runs during build, and that starts the polling loop.
        run();
    }
}

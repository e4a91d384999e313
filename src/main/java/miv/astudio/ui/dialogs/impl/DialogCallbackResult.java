/*
 * Delivers a result to a dialog by its tag, retrying until that dialog is shown. A Timer thread
 * runs this task at once and then every 500 ms; each run posts work to the activity handler, which
 * looks up the fragment and, when it is present and not dismissed, calls its onResult with the
 * stored class and values and cancels the timer. The workFlag, guarded by the instance lock,
 * ensures the result is delivered at most once.
 */
package miv.astudio.ui.dialogs.impl;

import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.thread.MessagesHandler;

public class DialogCallbackResult extends TimerTask
{
  private static final String TAG = "DialogCallbackResult";
  private String dialogTag;
  private Class<?> clazz;
  private Object objs[];
  /**
   * Cleared once the outcome is decided, whether delivered or tag not found; later runs then
   * return early.
   */
  private boolean workFlag = true;
  private Timer timer;
  private int count = 0;

  public DialogCallbackResult(String dialogTag, Class<?> clazz, Object... objs)
  {
    this.dialogTag = dialogTag;
    this.clazz = clazz;
    this.objs = objs;
    this.timer = new Timer("DialogCallbackResult");
    // First run immediately, then every 500 ms on this task's own timer thread.
    this.timer.schedule(this, 0, 500);
  }

  @Override
  public void run()
  {
    // The check happens before any work, so attempts run for counts 0 to 19; the 21st run, about
    // 10 s after start, logs the timeout and stops the timer.
    if (count++ == 20)
    {
      L.e(TAG, "timeout " + dialogTag);
      timer.cancel();
      return;
    }
    try
    {
      synchronized (this)
      {
        if (!workFlag)
        {
          return;
        }
        MessagesHandler handler = Modules.getActivityHandler();
        if (handler == null)
        {
          // No handler yet; the next tick tries again.
          return;
        }
        // Posted runnables may queue up from several ticks, which is why the flag is checked again
        // inside.
        handler.post(() ->
        {
          DialogFragmentEx dialogFragmentEx = null;
          try
          {
            // Inside the lambda this still means the task, so both blocks share one lock.
            synchronized (this)
            {
              if (!workFlag)
              {
                return;
              }
              if (A.getDialogsFragmentList().getByTag(dialogTag) != null)
              {
                MainActivity mainActivity = A.getActivityInstance().getMainActivity();
                if (mainActivity != null)
                {
                  dialogFragmentEx = (DialogFragmentEx) DialogFragmentParams.findFragmentByTag(mainActivity, dialogTag);
                  // A found but dismissed dialog leaves workFlag set, so the next tick retries.
                  if (dialogFragmentEx != null && !dialogFragmentEx.isDismiss())
                  {
                    workFlag = false;
                  }
                }
              }
              else
              {
                L.e(TAG, "tag not found " + dialogTag);
                // The dialog is no longer registered; nothing is delivered, and the remaining
                // ticks return at the flag check.
                workFlag = false;
              }
            }
            // onResult runs outside the lock; dialogFragmentEx is only non-null here when it was
            // found undismissed.
            if (!workFlag && dialogFragmentEx != null)
            {
              dialogFragmentEx.onResult(clazz, objs);
              timer.cancel();
            }
          }
          catch (Exception e2)
          {
            L.e(TAG, "run2 " + dialogTag, e2);
          }
        });
      }
    }
    catch (Exception e)
    {
      L.e(TAG, "run " + dialogTag, e);
    }
  }
}

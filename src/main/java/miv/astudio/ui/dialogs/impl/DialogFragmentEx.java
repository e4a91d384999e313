/*
 * Base for the app's dialogs, built as an AlertDialog inside a DialogFragment and tracked in a
 * registry from A.getDialogsFragmentList(). The static show creates the fragment, rejects a second
 * dialog of the same class, registers params under a unique tag and shows it. onCreateDialog reads
 * those params by tag, inflates the layout, runs the build() hook where subclasses set the title,
 * buttons and flags, then makes the AlertDialog from them. onStart applies the size and cancel
 * flags and binds the buttons, while onDismiss and onDestroyView mark the dialog dismissed and
 * remove it from the registry. Small dialogs hide the other dialog windows and the activity's
 * buttonsMenusLayout while open, and restore them on dismiss.
 */
package miv.astudio.ui.dialogs.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.common.L;
import miv.astudio.ui.dialogs.common.ErrorDialog;
import miv.astudio.ui.utils.Dp;

public abstract class DialogFragmentEx extends DialogFragmentItems
{
  /**
   * Width of a small dialog window; it is converted to pixels with Dp.dpToPx in onStart.
   */
  public static final int SMALL_DIALOG_WIDTH_DP = 200;
  private static final String TAG = "DialogFragmentEx";
  private boolean cancelOffFlag = false;
  private boolean smallDialogFlag = false;
  private boolean fullWidthDialogFlag = false;
  /**
   * Set by buildRoot; buildSave reads it, so buildRoot must run first for a root dialog to get no
   * negative button.
   */
  private boolean rootFlag = false;
  private boolean transparentDialogFlag = false;
  /**
   * Volatile because it is read from other threads, for example by DialogCallbackResult and
   * post().
   */
  private volatile boolean dismissFlag = false;
  private int firstRootViewYOffset;
  /**
   * True while the window has been enlarged by the layout listener; it allows the listener to
   * shrink the window back to wrap content.
   */
  private boolean setWindowHeightFlag;
  /**
   * -1 means no layout has been seen yet; the first layout pass records the root view height and
   * the window's screen y here.
   */
  private int firstRootViewHeight = -1;
  private DialogButtons dialogButtons = new DialogButtons(this);
  private DialogFragmentParams dialogFragmentParams;
  private String title = null;
  private int layoutId = R.layout.dialog_scroll;
  private View rootView;

  public void buildRoot()
  {
    buildRoot(0);
  }

  /**
   * Ids of 0 or less give a null title, which later removes the title area.
   */
  public void buildChild(int titleId)
  {
    buildChild(titleId > 0 ? A.s(titleId) : null);
  }

  /**
   * A child dialog gets Back, which just closes it, and Close, whose callback dismisses every
   * dialog in the activity.
   */
  public void buildChild(String title)
  {
    buildRoot(title);
    setNegative(R.string.back);
    setPositive(R.string.close).setCallback(this::dismissAll);
  }


  /**
   * With true the buttons read Close/Back; with false they read Save/Cancel and the dialog becomes
   * non-cancelable so edits are not lost by a back press or an outside tap.
   */
  public void buildSave(boolean b)
  {
    setPositive(b ? R.string.close : R.string.save);
    if (!rootFlag)
    {
      setNegative(b ? R.string.back : R.string.cancel);
    }
    if (!b && !cancelOffFlag)
    {
      setCancelOff();
    }
  }

  public void buildRoot(int titleId)
  {
    buildRoot(titleId > 0 ? A.s(titleId) : null);
  }

  /**
   * Root dialogs have only a Close button; no negative button is added here.
   */
  public void buildRoot(String title)
  {
    setTitle(title);
    setPositive(R.string.close);
    rootFlag = true;
  }

  public DialogButtons.DialogButton setPositive(int textId)
  {
    return dialogButtons.getPositive().setText(textId);
  }

  public DialogButtons.DialogButton getPositive()
  {
    return dialogButtons.getPositive();
  }

  public DialogButtons.DialogButton setNegative(int textId)
  {
    return dialogButtons.getNegative().setText(textId);
  }

  public DialogButtons.DialogButton setNeutral(int textId)
  {
    return dialogButtons.getNeutral().setText(textId);
  }

  public void setTitle(int titleId)
  {
    setTitle(titleId > 0 ? A.s(titleId) : null);
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public DialogFragmentParams getParams()
  {
    return dialogFragmentParams;
  }

  public void setLayout(int layoutId)
  {
    this.layoutId = layoutId;
  }

  /**
   * Requires the registry entry that show() created under this fragment's tag; without it the
   * dialog cannot be built and an exception is thrown.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    A.getDialogsFragmentList().check("onCreateDialog", this);
    dialogFragmentParams = A.getDialogsFragmentList().getByTag(getTag());
    if (dialogFragmentParams == null)
    {
      throw new RuntimeException("Dialog not found " + getTag());
    }
    dialogFragmentParams.setActiveDialog(this);

    context = getMainActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());

    rootView = View.inflate(getMainActivity(), layoutId, null);
    // body is looked up before build() runs.
    this.body = (ViewGroup) rootView.findViewById(R.id.dialogBody);
    builder.setView(rootView);
    // A failing build() is logged and the dialog is still created with whatever title and buttons
    // were set by then.
    try
    {
      build();
    }
    catch (Exception e)
    {
      L.e(getDialogName(), "build", e);
    }
    // Title and buttons are read only after build(), since that hook is where they are set.
    if (title != null)
    {
      builder.setTitle(title);
    }
    dialogButtons.create(builder);
    AlertDialog dialog = builder.create();
    if (title == null)
    {
      Window window = dialog.getWindow();
      if (window != null)
      {
        window.requestFeature(Window.FEATURE_NO_TITLE);
      }
    }
    // Only for normal-sized dialogs and only on API levels above Q, that is 30 and later.
    if (!smallDialogFlag && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
    {
      // Enlarges the window when the root view gets too small and restores it once the window moves down again
      rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
      {
        try
        {
          int[] locations = new int[2];
          Window w = dialog.getWindow();
          if (w != null)
          {
            w.getDecorView().getLocationOnScreen(locations);
            // This is the previous height of the root view, compared with the current one to
            // detect a change.
            int height = oldBottom - oldTop;
            if (firstRootViewHeight == -1)
            {
              firstRootViewHeight = v.getHeight();
              firstRootViewYOffset = locations[1];
            }
            else
            {
              // The window was enlarged before and now sits lower than on first layout, so it goes
              // back to wrap content.
              if (setWindowHeightFlag && firstRootViewYOffset < locations[1])
              {
                setWindowHeightFlag = false;
                w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
              }
              else if (v.getHeight() != height)
              {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Example: on a 2100 px tall screen the limit is 300 px; a root view that shrinks
                // to 180 px, below its first height, makes the window 120 px taller than its
                // current decor height.
                if (v.getHeight() < metrics.heightPixels / 7)
                {
                  if (v.getHeight() < firstRootViewHeight)
                  {
                    setWindowHeightFlag = true;
                    w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, w.getDecorView().getHeight() + (metrics.heightPixels / 7 - v.getHeight()));
                  }
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          L.e(TAG, "addOnLayoutChangeListener", e);
        }
      });
    }
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  public DialogButtons getDialogButtons()
  {
    return dialogButtons;
  }

  public MainActivity getMainActivity()
  {
    FragmentActivity fragmentActivity = getActivity();
    if (!(fragmentActivity instanceof MainActivity))
    {
      L.e(getDialogName(), "getMainActivity " + fragmentActivity);
      return null;
    }
    return (MainActivity) fragmentActivity;
  }

  /**
   * Guarded so setCancelable(false) runs only once; onStart also reads the flag to block
   * cancelling on outside touch.
   */
  public void setCancelOff()
  {
    if (!cancelOffFlag)
    {
      setCancelable(false);
      cancelOffFlag = true;
    }
  }

  public void enableTransparentDialog()
  {
    transparentDialogFlag = true;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    try
    {
      // Runs after the dialog is built, so real buttons exist for init.
      final AlertDialog dialog = (AlertDialog) getDialog();
      if (dialog != null)
      {
        if (cancelOffFlag)
        {
          dialog.setCanceledOnTouchOutside(false);
        }
        dialogButtons.init(dialog);
        if (fullWidthDialogFlag)
        {
          Window window = dialog.getWindow();
          if (window != null)
          {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
          }
          // Narrow side padding so the content uses the full screen width.
          body.setPadding(Dp.dpToPx(4), 0, Dp.dpToPx(4), 0);
        }
        if (transparentDialogFlag)
        {
          Window window = dialog.getWindow();
          if (window != null)
          {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          }
        }
        if (smallDialogFlag)
        {
          // Hides every other dialog window and the activity's buttonsMenusLayout while this small
          // dialog is open; onDismiss restores them.
          showAll(false);
          getMainActivity().findViewById(R.id.buttonsMenusLayout).setVisibility(View.GONE);
          body.setPadding(0, 0, 0, 0);
          Window window = dialog.getWindow();
          if (window != null)
          {
            View decorView = window.getDecorView();
            decorView.setVisibility(View.VISIBLE);
            // -2 is WRAP_CONTENT; the window is pinned to the top end corner at the fixed small
            // width.
            window.setLayout(Dp.dpToPx(SMALL_DIALOG_WIDTH_DP), -2);
            window.setGravity(Gravity.TOP | Gravity.END);
            View bodyParent = (View) body.getParent();
            if (bodyParent != null)
            {
              bodyParent.setPadding(Dp.dpToPx(6), Dp.dpToPx(6), Dp.dpToPx(6), Dp.dpToPx(6));
              View container = (View) bodyParent.getParent();
              if (container != null)
              {
                View containerParent = (View) container.getParent();
                if (containerParent != null)
                {
                  // Lets the dialog's frame shrink to the small content height.
                  containerParent.setMinimumHeight(0);
                }
              }
            }
            // Removes the dimming behind the window.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
          }
        }
      }
    }
    catch (Exception e)
    {
      L.e(TAG, "~onStart " + getTag(), e);
    }
    A.getDialogsFragmentList().check("onStart", this);
  }

  /**
   * Set by onDismiss and onDestroyView and never reset, so it stays true once the dialog is going
   * away.
   */
  public boolean isDismiss()
  {
    return dismissFlag;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    dismissFlag = true;
    if (smallDialogFlag)
    {
      // With no parent, or a parent that is not small, everything hidden is shown again; a small
      // parent only has its own window shown again, so the other windows stay hidden while it
      // remains open.
      if (getParent() == null || !getParent().isSmallDialog())
      {
        showAll(true);
        getMainActivity().findViewById(R.id.buttonsMenusLayout).setVisibility(View.VISIBLE);
      }
      else
      {
        Dialog dialog1 = getParent().getDialog();
        if (dialog1 != null)
        {
          Window window = dialog1.getWindow();
          if (window != null)
          {
            window.getDecorView().setVisibility(View.VISIBLE);
          }
        }
      }
    }
    super.onDismiss(dialog);
    A.getDialogsFragmentList().check("onDismiss", this);
  }

  @Override
  public void onDestroyView()
  {
    dismissFlag = true;
    // isRemoving is false when the view is destroyed while the fragment is kept, so the registry
    // entry is dropped only when the dialog is really removed.
    if (isRemoving())
    {
      dialogFragmentParams.destroyDialog();
      if (getClass().equals(ErrorDialog.class))
      {
        // Frees the error dialog slot that show() reserved through addErrorDialog.
        A.getDialogsFragmentList().removeErrorDialog();
      }
      if (getTag() != null)
      {
        A.getDialogsFragmentList().remove(dialogFragmentParams);
      }
    }
    A.getDialogsFragmentList().check("onDestroyView", this);
    super.onDestroyView();
  }

  public void buildFullWidthDialog()
  {
    fullWidthDialogFlag = true;
  }

  /**
   * Hook for subclasses, called once from onCreateDialog; the base version adds nothing.
   */
  public void build()
  {
  }

  public void buildSmallDialog()
  {
    smallDialogFlag = true;
  }

  public boolean isSmallDialog()
  {
    return smallDialogFlag;
  }

  /**
   * Dismisses each fragment in the activity's fragment manager, cast to this class; exceptions are
   * logged, not thrown to the caller.
   */
  public void dismissAll()
  {
    try
    {
      MainActivity activity = getMainActivity();
      if (activity != null)
      {
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : list)
        {
          if (fragment != null)
          {
            ((DialogFragmentEx) fragment).dismiss();
          }
        }
      }
    }
    catch (Exception e)
    {
      L.e(TAG, "~dismissAll", e);
    }
  }

  /**
   * Changes only the decor visibility of the other dialog windows; this dialog is skipped.
   */
  public void showAll(boolean b)
  {
    try
    {
      MainActivity activity = getMainActivity();
      if (activity != null)
      {
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : list)
        {
          if (this == fragment)
          {
            continue;
          }
          Dialog dialog = ((DialogFragmentEx) fragment).getDialog();
          if (dialog != null)
          {
            Window window = dialog.getWindow();
            if (window != null)
            {
              window.getDecorView().setVisibility(b ? View.VISIBLE : View.GONE);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      L.e(TAG, "~showAll", e);
    }
  }

  /**
   * Looks up the fragment whose tag is stored as parent tag in the params; null when there is no
   * such tag or no MainActivity.
   */
  public DialogFragmentEx getParent()
  {
    String tag = dialogFragmentParams.getParentTag();
    if (tag != null)
    {
      AppCompatActivity activity = getMainActivity();
      if (activity != null)
      {
        return (DialogFragmentEx) activity.getSupportFragmentManager().findFragmentByTag(tag);
      }
    }
    return null;
  }

  public void onResult(Class<?> result, Object... objs)
  {
  }

  /**
   * Passes the values to the params together with this dialog's class.
   */
  public void setResult(Object... objs)
  {
    dialogFragmentParams.setResult(getMainActivity(), getClass(), objs);
  }

  /**
   * Opens a new dialog with this dialog's tag as the tag argument for its params.
   */
  public DialogFragmentParams show(Class<? extends DialogFragmentEx> clazz, Object... objs)
  {
    return show((AppCompatActivity) getMainActivity(), getTag(), clazz, objs);
  }

  public DialogFragmentParams show(final String tag, final Class<? extends DialogFragmentEx> clazz, Object... objs)
  {
    return show((AppCompatActivity) getMainActivity(), tag, clazz, objs);
  }

  /**
   * Dropped once the dialog is dismissed or when it is not attached to an activity; otherwise the
   * runnable runs on the UI thread, and any exception it throws is logged.
   */
  public void post(Runnable runnable)
  {
    if (dismissFlag)
    {
      return;
    }
    FragmentActivity activity = getActivity();
    if (activity != null)
    {
      activity.runOnUiThread(() ->
      {
        try
        {
          runnable.run();
        }
        catch (Exception e)
        {
          L.e(getDialogName(), "post", e);
        }
      });
    }
  }

  public boolean existsDialogByClass(Class<? extends DialogFragmentEx> clazz)
  {
    return A.getDialogsFragmentList().existsDialogByClass(clazz);
  }

  /**
   * Returns null when the activity is not started, when a dialog of the same class is already
   * registered, or when the error dialog slot is refused.
   */
  public static DialogFragmentParams show(AppCompatActivity appCompatActivity, final String tag, final Class<? extends DialogFragmentEx> clazz, Object... objs)
  {
    DialogFragmentParams params = null;
    try
    {
      if (appCompatActivity instanceof MainActivity)
      {
        if (!((MainActivity) appCompatActivity).getMainActivityCommon().isStarted())
        {
          L.e(TAG, "~Activity stopped");
          return null;
        }
      }
      // The instance is made before the duplicate checks and is simply discarded when one of them
      // rejects it.
      DialogFragmentEx dialogFragmentEx = clazz.newInstance();
      if (clazz.equals(ErrorDialog.class))
      {
        if (!A.getDialogsFragmentList().addErrorDialog())
        {
          return null;
        }
      }
      else if (A.getDialogsFragmentList().existsDialogByClass(clazz))
      {
        return null;
      }
      // Class name plus System.nanoTime, such as miv.astudio.ui.dialogs.common.ErrorDialog_
      // followed by the time, so two shows never share a fragment tag.
      String uuid = dialogFragmentEx.getClass().getName() + "_" + System.nanoTime();

      // The params must be registered before show(), since onCreateDialog looks them up by this
      // tag.
      params = A.getDialogsFragmentList().create(uuid, tag, objs);
      A.getDialogsFragmentList().check("show", dialogFragmentEx);
      dialogFragmentEx.show(appCompatActivity.getSupportFragmentManager(), uuid);
    }
    catch (Exception e)
    {
      L.e(TAG, "show " + clazz.getName(), e);
    }
    return params;
  }

  /**
   * Does nothing unless the inflated root view is a ScrollView; fullScroll with FOCUS_DOWN moves
   * to the end of the content.
   */
  public void scrollToBottom()
  {
    if (rootView instanceof ScrollView)
    {
      ((ScrollView) rootView).fullScroll(ScrollView.FOCUS_DOWN);
    }
  }
}

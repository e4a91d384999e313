/*
 * Holds the positive, negative and neutral buttons of one AlertDialog and the settings for each,
 * keyed by the AlertDialog button constants. Settings can be made before the dialog exists:
 * create() passes the recorded texts to the builder, and init(), once the dialog is built, binds
 * each real Button and attaches its click callback. DialogButton setters store their value and
 * also apply it to the bound Button when there is one, so they work both before and after init().
 */
package miv.astudio.ui.dialogs.impl;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import miv.astudio.common.calls.Call;
import miv.astudio.ui.utils.UITools;

public class DialogButtons
{
  private AlertDialog alertDialog;
  /**
   * At most three entries, one per AlertDialog.BUTTON_* constant; entries are only added through
   * getButton.
   */
  private HashMap<Integer, DialogButton> hash = new HashMap<>();
  private DialogFragmentEx dialogFragmentEx;

  public DialogButtons(DialogFragmentEx dialogFragmentEx)
  {
    this.dialogFragmentEx = dialogFragmentEx;
  }

  /**
   * Registers only the buttons that were requested so far, with their stored text ids. The null
   * listener means click handling is attached later by init(), not by the builder.
   */
  public void create(AlertDialog.Builder builder)
  {
    if (hash.containsKey(AlertDialog.BUTTON_POSITIVE))
    {
      builder.setPositiveButton(hash.get(AlertDialog.BUTTON_POSITIVE).getTextId(), null);
    }
    if (hash.containsKey(AlertDialog.BUTTON_NEGATIVE))
    {
      builder.setNegativeButton(hash.get(AlertDialog.BUTTON_NEGATIVE).getTextId(), null);
    }
    if (hash.containsKey(AlertDialog.BUTTON_NEUTRAL))
    {
      builder.setNeutralButton(hash.get(AlertDialog.BUTTON_NEUTRAL).getTextId(), null);
    }
  }

  /**
   * Creates the entry on first use and returns the same instance afterwards, so setPositive and
   * getPositive share one object.
   */
  private DialogButton getButton(int id)
  {
    if (hash.containsKey(id))
    {
      return hash.get(id);
    }
    DialogButton button = new DialogButton(this, id);
    hash.put(id, button);
    return button;
  }

  public DialogButton getPositive()
  {
    return getButton(AlertDialog.BUTTON_POSITIVE);
  }

  public DialogButton getNegative()
  {
    return getButton(AlertDialog.BUTTON_NEGATIVE);
  }


  public DialogButton getNeutral()
  {
    return getButton(AlertDialog.BUTTON_NEUTRAL);
  }

  /**
   * Nothing is attached when no callback is set. The click listener runs the callback first and
   * then dismisses only if the button's dismiss flag is still set.
   */
  private void setCallbackClickListener(DialogButton dialogButton)
  {
    if (dialogButton.getCallback() != null)
    {
      // The listener name is the dialog name plus " alert " plus the button constant; for the
      // positive button (constant -1) it ends in " alert -1".
      UITools.setClickListener(dialogFragmentEx.getDialogName() + " alert " + dialogButton.getId(), alertDialog.getButton(dialogButton.getId()),
          (View.OnClickListener) view ->
          {
            dialogButton.getCallback().back();
            if (dialogButton.getDismissFlag())
            {
              alertDialog.dismiss();
            }
          });
    }
  }

  /**
   * Must run after the AlertDialog is built, since getButton on the dialog returns its real views;
   * the fragment calls it from onStart.
   */
  public void init(AlertDialog alertDialog)
  {
    this.alertDialog = alertDialog;
    Set<Map.Entry<Integer, DialogButton>> entrySet = hash.entrySet();
    for (Iterator<Map.Entry<Integer, DialogButton>> iterator = entrySet.iterator(); iterator.hasNext(); )
    {
      Map.Entry<Integer, DialogButton> entry = iterator.next();
      Button button = alertDialog.getButton(entry.getKey());
      // Shows button captions exactly as given, not upper-cased.
      button.setAllCaps(false);
      DialogButton dialogButton = entry.getValue();
      dialogButton.setButton(button);
      setCallbackClickListener(dialogButton);
    }
  }

  /**
   * Callbacks set before init() are picked up by init() itself; only a callback set after init()
   * is attached here.
   */
  private void setCallback(DialogButton dialogButton)
  {
    if (alertDialog != null)
    {
      setCallbackClickListener(dialogButton);
    }
  }

  public static class DialogButton
  {
    private int buttonId;
    private int textId;
    private Button button;
    private Call call;
    /**
     * True by default, so a click closes the dialog unless disableDismiss() is called.
     */
    private boolean dismissFlag = true;
    /**
     * Remembered so a disable made before binding can be applied in setButton.
     */
    private boolean enabledFlag = true;
    private DialogButtons dialogButtons;

    public DialogButton(DialogButtons dialogButtons, int id)
    {
      this.dialogButtons = dialogButtons;
      this.buttonId = id;
    }

    public int getTextId()
    {
      return textId;
    }

    public int getId()
    {
      return buttonId;
    }

    /**
     * The new text reaches the screen at once only after binding; before that create() reads it.
     */
    public DialogButton setText(int textId)
    {
      this.textId = textId;
      if (button != null)
      {
        button.setText(textId);
      }
      return this;
    }

    public DialogButton setCallback(Call call)
    {
      this.call = call;
      dialogButtons.setCallback(this);
      return this;
    }

    public DialogButton disableDismiss()
    {
      this.dismissFlag = false;
      return this;
    }

    public DialogButton enableDismiss()
    {
      this.dismissFlag = true;
      return this;
    }


    public Call getCallback()
    {
      return call;
    }

    public boolean getDismissFlag()
    {
      return dismissFlag;
    }

    /**
     * Only the disabled state is reapplied, because a freshly bound Button is already enabled.
     */
    public DialogButton setButton(Button button)
    {
      this.button = button;
      if (!this.enabledFlag)
      {
        setEnabled(enabledFlag);
      }
      return this;
    }

    public DialogButton setEnabled(boolean enabledFlag)
    {
      if (button != null)
      {
        button.setEnabled(enabledFlag);
      }
      this.enabledFlag = enabledFlag;
      return this;
    }

    public Button getButton()
    {
      return button;
    }
  }
}

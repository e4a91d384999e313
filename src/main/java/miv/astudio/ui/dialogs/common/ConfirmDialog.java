/*
 * Asks the user to confirm the action named by the first string parameter and appends an "are you
 * sure" line. Only Yes sends a result back; No just closes.
 */
package miv.astudio.ui.dialogs.common;

import android.view.Gravity;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ConfirmDialog extends DialogFragmentEx {

    @Override
    public void build() {
        addSpace(10);
        addTextView(getParams().getStr()+"\r\n"+ A.s(R.string.are_you_sure)).setGravity(Gravity.CENTER);
        setPositive(R.string.yes).setCallback(() -> setResult());
        setNeutral(R.string.no);
    }
}

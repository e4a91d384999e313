/*
 * Shows an error or fatal message. The title is the error title only when the first string equals
 * "ERROR", and the fatal title otherwise. Index 1 holds optional centered text, and index 2 holds
 * optional detail shown small in a horizontal scroll.
 */
package miv.astudio.ui.dialogs.common;

import android.view.Gravity;

import miv.astudio.R;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ErrorDialog extends DialogFragmentEx {

    /**
     * This is static, so once any instance's Stop button sets it, isNeedToShow returns false for
     * every later check; no shown code resets it.
     */
    private static boolean dontShowFlag = false;

    public static boolean isNeedToShow(){
        return !dontShowFlag;
    }

    @Override
    public void build() {
        if(getParams().getStr(1)!=null) {
            addTextView(getParams().getStr(1)).setGravity(Gravity.CENTER);
        }
        if(getParams().isExists(2)) {
            addHorizontalScroll();
            addSmallTextView(getParams().getStr(2));
        }
        buildFullWidthDialog();
        buildRoot(getParams().getStr().equals("ERROR")?R.string.error:R.string.fatal);
        setNeutral(R.string.stop).setCallback(() -> dontShowFlag = true);
    }
}

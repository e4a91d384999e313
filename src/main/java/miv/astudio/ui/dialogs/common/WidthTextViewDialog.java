/*
 * Full-width dialog that shows the string parameter as small, horizontally scrollable text. On
 * Android 6.0 (API 23) and later, a neutral button copies the same string to the clipboard and
 * leaves the dialog open.
 */
package miv.astudio.ui.dialogs.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class WidthTextViewDialog extends DialogFragmentEx {

    @Override
    public void build() {
        buildFullWidthDialog();
        addHorizontalScroll();
        if(getParams().getStr()!=null) addSmallTextView(getParams().getStr());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setNeutral(R.string.copy_to_clipboard).setCallback(() -> {
                ClipboardManager clipboard = (ClipboardManager) A.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                if(clipboard!=null){
                    // The clip label is fixed; only the text is used when pasting.
                    ClipData clip = ClipData.newPlainText("label", getParams().getStr());
                    if(clip!=null) clipboard.setPrimaryClip(clip);
                }
            }).disableDismiss();
        buildChild(0);
    }
}

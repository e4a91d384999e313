/*
 * Shows the first parameter as centered text with clickable links and an OK button. If index 1
 * holds true, closing this box also closes all dialogs.
 */
package miv.astudio.ui.dialogs.common;

import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class MessageBoxDialog extends DialogFragmentEx {

    @Override
    public void build() {
        addSpace(16);
        // With no argument, the literal text "null" is shown instead of failing on toString.
        TextView textView = addTextView((getParams().isArg()?getParams().get(0):"null").toString());
        textView.setGravity(Gravity.CENTER);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Mask 1 is Linkify.WEB_URLS, so only web addresses become links.
        textView.setAutoLinkMask(1);
        Linkify.addLinks(textView, 1);
        setPositive(R.string.ok);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The cast needs index 1 to hold a Boolean; any other type there would throw here.
        if(getParams().isExists(1) && (boolean)getParams().get(1)){
            dismissAll();
        }
        super.onDismiss(dialog);
    }
}

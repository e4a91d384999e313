/*
 * Shows a web page from a URL stored in preferences, once per distinct URL. showServerUrl opens
 * the dialog only when SHOW_SERVER_URL differs from LAST_SHOW_SERVER_URL. Pressing OK records the
 * shown URL as the last one, so that page is not offered again.
 */
package miv.astudio.ui.dialogs.misc;

import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.Utils;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;

public class ServerMsgDialog extends DialogFragmentEx {

    public static void showServerUrl() {
        String serverURL = Pref.getStr(P.SHOW_SERVER_URL);
        if (!Utils.equals(serverURL, Pref.getStr(P.LAST_SHOW_SERVER_URL))) {
            A.show(ServerMsgDialog.class, serverURL);
        }
    }

    @Override
    public void build() {
        WebView mWebView = new WebView(context);
        String createUrl = getParams().getStr();
        mWebView.loadUrl(createUrl);
        LinearLayout.LayoutParams params = DialogTools.getParams(0, 0, -2, -2);
        params.gravity = Gravity.CENTER;
        body.addView(mWebView, params);

        // Only OK records the URL; closing the dialog any other way leaves it unrecorded, so the
        // page is shown again next time.
        setPositive(R.string.ok).setCallback(() -> Pref.putStr(P.LAST_SHOW_SERVER_URL, createUrl));
    }
}

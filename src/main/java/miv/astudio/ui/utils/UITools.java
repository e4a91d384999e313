/*
 * Static helpers for the main activity and its views, none of which keep state of their own. They
 * show a centred toast and set status-bar visibility from preferences. They wrap click and text
 * listeners so exceptions are logged rather than thrown, request a home-screen shortcut, and set
 * EditText input modes. addShortcut relies on the SET_SHORTCUT preference so that its work runs
 * only once.
 */
package miv.astudio.ui.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallStr;

public class UITools {
    private static final String TAG = "UITools";

    /**
     * An AlignmentSpan centres the text's lines; the toast is returned so the caller can cancel it
     * early.
     */
    public static Toast showToast(String txt, int duration) {
        Spannable centeredText = new SpannableString(txt);
        centeredText.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, txt.length() - 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Toast toast = Toast.makeText(A.getInstance(), centeredText, duration);
        toast.show();
        return toast;
    }

    /**
     * When SHOW_STATUS_BAR is on, the fullscreen flag is cleared and, on API 21 and up, the bar is
     * painted opaque black; otherwise the window goes fullscreen. Errors are only logged.
     */
    public static void showStatusBar(MainActivity mainActivity) {
        try {
            if (Pref.getBool(P.SHOW_STATUS_BAR)) {
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mainActivity.getWindow().setStatusBarColor(0xff000000);
                }
            } else {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            L.e(TAG, "showStatusBar", e);
        }
    }

    /**
     * name only labels the log entry when the wrapped handler throws.
     */
    public static void setClickListener(String name, View v, final View.OnClickListener call) {
        v.setOnClickListener(view -> {
            try {
                call.onClick(view);
            } catch (Exception e) {
                L.e(TAG, "setClickListener " + name, e);
            }
        });
    }

    public static void setTextChangedListener(String name, EditText v, CallStr call) {

        v.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    call.back(s.toString());
                } catch (Exception e) {
                    L.e(TAG, "setTextChangedListener " + name, e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public static void addShortcut(MainActivity mainActivity) {
        try {
            // The flag is set before any of the checks, so even when this launch is not eligible
            // the method never tries again.
            if (Pref.getBool(P.SET_SHORTCUT))
                return;//уже устанавливали
            Pref.putBool(P.SET_SHORTCUT, true);

            // Проверяем коды
            Intent intent = mainActivity.getIntent();
            if (intent == null)
                return;
            Bundle b = intent.getExtras();
            if (b == null)
                return;
            // Only a launch whose intent carries the extra exe equal to studio creates a shortcut.
            if (!Utils.equals(b.getString("exe"), "studio"))
                return;

            // Launchers that support pinned shortcuts get a request with the fixed id #1 that
            // opens MainActivity; others get the legacy INSTALL_SHORTCUT broadcast.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(mainActivity)) {
                //код актуальный
                ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(mainActivity, "#1")
                        .setIntent(new Intent(mainActivity, MainActivity.class).setAction(Intent.ACTION_MAIN))
                        .setShortLabel(A.s(R.string.app_name))
                        .setIcon(IconCompat.createWithResource(mainActivity, R.drawable.ic_launcher))
                        .build();

                ShortcutManagerCompat.requestPinShortcut(mainActivity, shortcutInfo, null);
            } else {
                //код устарел
                Intent shortcutIntent = new Intent(mainActivity, MainActivity.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);

                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, A.s(R.string.app_name));
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mainActivity, R.drawable.ic_launcher));

                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
                mainActivity.sendBroadcast(addIntent);
            }
        } catch (Exception e) {
            L.e(TAG, "addShortcut", e);
        }
    }

    /**
     * Masks the displayed characters but leaves the input type unchanged.
     */
    public static void setEditTextPassword(EditText editText) {
        //Пароль
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public static void setEditTextNumberDecimal(EditText editText) {
        // Allows digits and a decimal point; without the signed flag, a minus sign cannot be
        // typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
}

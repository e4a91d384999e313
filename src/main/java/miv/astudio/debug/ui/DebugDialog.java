/*
 * Builds a debug dialog of on/off switches. Each switch starts from a stored boolean preference
 * read when the dialog is built, and writes its new state back to that preference when toggled;
 * the debug-info switch also opens or closes the debug info display on the main activity.
 */
package miv.astudio.debug.ui;

import miv.astudio.R;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.debug.DebugInfo;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class DebugDialog extends DialogFragmentEx {

    @Override
    public void build() {

        // Only this switch passes an explicit false default; the others use the single-argument
        // getBool.
        addSwitch(
                R.string.show_errors,
                Pref.getBool(P.SHOW_ERROR, false),
                p -> Pref.putBool(P.SHOW_ERROR, p)
        );
        addSwitch(
                R.string.show_test_picture,
                Pref.getBool(P.SHOW_TEST_IMAGE),
                p -> Pref.putBool(P.SHOW_TEST_IMAGE, p)
        );
        addSwitch(
                R.string.enable_english,
                Pref.getBool(P.DEBUG_ENABLE_EN_LOCALE),
                p -> Pref.putBool(P.DEBUG_ENABLE_EN_LOCALE, p)
        );
        addSwitch(
                R.string.show_debug_info,
                Pref.getBool(P.SHOW_DEBUG_INFO),
                p -> {
                    Pref.putBool(P.SHOW_DEBUG_INFO, p);
                    if (p) DebugInfo.open(getMainActivity());
                    else DebugInfo.close(getMainActivity());
                }
        );
        addSwitch(
                R.string.enable_ctrl_dev_host,
                Pref.getBool(P.DEV_CTRL_HOST),
                p -> Pref.putBool(P.DEV_CTRL_HOST, p)
        );

        buildChild(R.string.debug);
    }
}

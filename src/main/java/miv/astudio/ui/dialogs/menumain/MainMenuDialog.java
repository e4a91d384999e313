/*
 * Builds the root menu as a choice list, where each entry opens a child dialog or runs an action.
 * Entries appear in the order they are added. The debug entry is shown only when debug mode is on,
 * and the watermark purchase entry only while that license is missing. Exit asks for confirmation
 * before it calls A.exit.
 */
package miv.astudio.ui.dialogs.menumain;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.AppConfig;
import miv.astudio.base.Modules;
import miv.astudio.debug.Debug;
import miv.astudio.debug.ui.DebugListDialog;
import miv.astudio.modules.billing.Billing;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.menumain.audio.AudioDialog;
import miv.astudio.ui.dialogs.menumain.billing.BillingMainDialog;
import miv.astudio.ui.dialogs.menumain.settings.SettingsDialog;

public class MainMenuDialog extends DialogFragmentEx {
    @Override
    public void build() {
        ChoiceListView choice =
                addChoiceListView();

        if (Debug.isEnabled()) {
            choice.add(R.string.debug, DebugListDialog.class);
        }

        choice.add(R.string.audio, AudioDialog.class);
        choice.add(R.string.settings, SettingsDialog.class);

        // The license is checked each time the menu is built, so the entry disappears on the next
        // build after a purchase.
        if (!Modules.getModule(Billing.class).getLicenseStore().checkLicense(AppConfig.SKU_IDS.remove_watermark.toString())) {
            choice.add(R.string.remove_watermark, () -> show(BillingMainDialog.class, AppConfig.SKU_IDS.remove_watermark.toString()));
        }

        choice.add(R.string.email_feedback, EmailFeedbackDialog.class);
        choice.add(R.string.about, AboutDialog.class);

        // The app exits only from the confirmation's result callback, not when the entry is
        // tapped.
        choice.add(R.string.exit, () -> show(ConfirmDialog.class, A.s(R.string.exit)).setResultCallBack(i -> A.exit()));

        buildRoot(R.string.main_menu);
    }
}

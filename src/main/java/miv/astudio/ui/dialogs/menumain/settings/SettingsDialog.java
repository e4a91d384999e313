/*
 * Builds a settings dialog of switches, each showing a stored value and writing the new value back
 * when flipped, plus a reset button. Most switches persist through Pref keys. The
 * saved-start-button-state switch instead writes into the TaskCfg of the task returned by
 * getShowTask, holding the Config.apply() lock while it does. Some switches also act at once: the
 * screen-on and status-bar ones reapply activity settings, and the reverse-landscape one asks for
 * a restart.
 */
package miv.astudio.ui.dialogs.menumain.settings;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class SettingsDialog extends DialogFragmentEx {

    @Override
    public void build() {

        addSwitch(R.string.autostart_on_boot_up,
                Pref.getBool(P.AUTOSTART), (checked) -> {
                    Pref.putBool(P.AUTOSTART, checked);
                });

        // The TaskCfg is fetched once at build time, so the switch callback edits that same object
        // even if the shown task changes while the dialog is open.
        TaskCfg taskCfg = Modules.getModule(Core.class).getTasksManager().getShowTask().getTaskCfg();
        addSwitch(R.string.save_start_button_state,
                taskCfg.saveStartServicesState(), (checked) -> {
                    // The object returned by Config.apply() is used as a monitor, and the task
                    // config change is made while holding it, as the other config edits in these
                    // dialogs are.
                    synchronized (Config.apply()) {
                        taskCfg.setSaveStartServicesState(checked);
                    }
                });

        addSwitch(R.string.keep_the_screen_on,
                Pref.getBool(P.KEEP_SCREEN_ON, true), (checked) -> {
                    Pref.putBool(P.KEEP_SCREEN_ON, checked);
                    // Activity settings are reapplied right away, so the screen-on flag takes
                    // effect without reopening the screen.
                    getMainActivity().getMainActivityCommon().setActivitySettings();
                });

        addSwitch(R.string.show_status_bar,
                Pref.getBool(P.SHOW_STATUS_BAR, false), (checked) -> {
                    Pref.putBool(P.SHOW_STATUS_BAR, checked);
                    UITools.showStatusBar(getMainActivity());
                });

        addSwitch(R.string.reverse_landscape,
                Pref.getBool(P.REVERSE_LANDSCAPE, false), (checked) -> {
                    Pref.putBool(P.REVERSE_LANDSCAPE, checked);
                    // The message box asks for a restart, and its dismiss callback runs A::exit.
                    show(MessageBoxDialog.class, A.s(R.string.please_restart_the_app))
                            .setDismissCallBack(A::exit);
                });

        addSwitch(R.string.align_to_grid,
                Pref.getBool(P.ALIGN_TO_GRID, true), (checked) -> {
                    Pref.putBool(P.ALIGN_TO_GRID, checked);
                });

        buildChild(R.string.settings);

        // disableDismiss keeps this dialog open when Reset is pressed; the Config reset and A.exit
        // run only from the confirmation dialog's callback.
        setNeutral(R.string.reset).disableDismiss().setCallback(() -> {
            A.show((owner) -> {
                Modules.getModule(Config.class).reset();
                A.exit();
            }, ConfirmDialog.class, A.s(R.string.reset_app_settings));
        });
    }
}

/*
 * Builds a service's panel with a settings button and a start/stop button, and registers itself
 * with the service through setButtonsMenu. The start/stop button is hidden when the service config
 * uses the common start button, and its icon follows isStarting. Both buttons go straight to the
 * ButtonsMenu rather than through the base pending list.
 */
package miv.astudio.ui.btnmenu;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.ui.dialogs.services.ServiceSettingsDialog;

/**
 * Control class for service buttons menu
 */
public class ServiceButtonsMenuCtrl extends ButtonsMenuCtrl {

    private IconButton iconButtonStartStop;
    private final ServiceCfg serviceCfg;

    public ServiceButtonsMenuCtrl(ButtonsMenu buttonsMenu, Service service) {
        // super clears the panel first, so settings ends up at index 0 and start/stop at 1; base
        // rebuilds insert from index 1, between them.
        super(buttonsMenu);
        serviceCfg = service.getServiceCfg();

        // Settings
        buttonsMenu.addButton(new IconButton(R.drawable.ic_settings, serviceCfg.getName() + " " + A.s(R.string.settings), () -> {
            A.show(ServiceSettingsDialog.class, service);
        }));

        // Set menu for Service
        service.setButtonsMenu(this);

        // Start/Stop
        iconButtonStartStop = new IconButton(serviceCfg.isStarting() ? R.drawable.ic_stop : R.drawable.ic_play, serviceCfg.getName() + " " + A.s(R.string.play_stop), !serviceCfg.useCommonStartButton(), () -> {
            if (!serviceCfg.isStarting()) {
                service.start();
            }
            else {
                service.stop();
            }

            // The icon is read back from the config after the call, so it shows the resulting
            // state even when start or stop did not change it.
            iconButtonStartStop.setImage(serviceCfg.isStarting() ? R.drawable.ic_stop : R.drawable.ic_play);
        });
        buttonsMenu.addButton(iconButtonStartStop);
    }

    public void updateState() {
        // Resyncs visibility and icon with the config after it has changed elsewhere.
        iconButtonStartStop.setVisibility(!serviceCfg.useCommonStartButton());
        iconButtonStartStop.setImage(serviceCfg.isStarting() ? R.drawable.ic_stop : R.drawable.ic_play);
    }
}

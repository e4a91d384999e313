/*
 * Wires service handling into the main buttons menu: one button either creates a service or opens
 * a dialog, and each service of the shown task gets its own buttons menu through MenuCtrl.
 * createService and removeService keep the task's services manager, the per-service menus and the
 * menu state in step. Creation finishes on the activity handler once the service config has
 * arrived.
 */
package miv.astudio.ui;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.debug.Debug;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.btnmenu.ButtonsMenu;
import miv.astudio.ui.btnmenu.ServiceButtonsMenuCtrl;
import miv.astudio.ui.dialogs.services.ServicesListDialog;
import miv.astudio.ui.dialogs.services.ServicesManagerDialog;

/**
 * Services controller with buttons
 */
public class ServiceCtrl {

    private final MenuCtrl menuCtrl;

    public ServiceCtrl(MenuCtrl menuCtrl) {
        this.menuCtrl = menuCtrl;
    }

    public void addToMainMenu(ButtonsMenu buttonsMenu) {
        buttonsMenu.addButton(R.drawable.ic_services, R.string.services, () -> {
            // With no services yet, a single available service type is created at once with no
            // tag, while several types open a picker. Once any service exists, the manager dialog
            // opens instead.
            if (Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager().isEmpty()) {
                if (ServicesParams.getList().size() > 1) {
                    A.show(ServicesListDialog.class);
                } else {
                    createService((ServiceParams) ServicesParams.getList().get(0), null);
                }
            }
            else {
                A.show(ServicesManagerDialog.class);
            }
        });

        // Services that already exist in the shown task get their menus here, since createService
        // only builds menus for the services it creates.
        for(Service service : Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager().getServicesList()) {
            createButtonsMenu(service);
        }

        Debug.createService(this);
    }

    public void createService(ServiceParams serviceParams, String serviceTag) {
        // The config comes back through a callback and the rest is posted to the activity handler,
        // so the service and its views are created on that thread.
        serviceParams.getServiceCfg(serviceCfg -> Modules.getActivityHandler().post(() -> {
            if (Debug.isEnabled()) {
                Pref.putBool(P.DEBUG_ADD_FIRST_SERVICE, true);
            }
            Service service = Modules.getModule(Core.class).getTasksManager().getShowTask().
                    getServicesManager().create(serviceParams, serviceTag, serviceCfg);
            // The service is started right away only when the show task config asks for it;
            // otherwise starting is left to later calls.
            if (RootCfg.getShowTaskCfg().isStartingServices()) {
                service.start();
            }
            createButtonsMenu(service);
            menuCtrl.updateState();
        }));
    }

    public void removeService(Service service) {
        // The service leaves the manager before it is stopped and closed; then its buttons menu,
        // if it has one, is closed and dropped from MenuCtrl.
        Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager().remove(service);
        service.stop();
        service.close();
        ServiceButtonsMenuCtrl serviceButtonsMenuCtrl = service.getServiceButtonsMenuCtrl();
        if (serviceButtonsMenuCtrl != null) {
            serviceButtonsMenuCtrl.close();
            menuCtrl.removeServiceMenu(serviceButtonsMenuCtrl.getButtonsMenu());
        }
        menuCtrl.updateState();
    }

    private void createButtonsMenu(Service service) {
        // The new controller passes itself to service.setButtonsMenu in its constructor, which is
        // how removeService finds it again through getServiceButtonsMenuCtrl.
        new ServiceButtonsMenuCtrl(menuCtrl.addServiceMenu(service.getServiceCfg()), service);
    }

}

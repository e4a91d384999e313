/*
 * Shows the shared RTSP address book as a choice list and lets the user pick, edit, add or remove
 * addresses. build loads the book and stops with an empty dialog when it is not registered;
 * otherwise it calls rebuild, which needs addressBook to be set first. rebuild scans every task's
 * services to find the addresses some RTSP service references. Those addresses get no remove
 * action and can only be picked by the service already using them. Results from RTSPAddressDialog
 * come back through onResult, which may reassign or restart the service and then rebuilds the
 * list.
 */
package miv.astudio.services.rtsp.ui;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.calls.Call;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.services.rtsp.cfg.RTSPAddressBookSharedCfg;
import miv.astudio.services.rtsp.cfg.RTSPAddressCfg;
import miv.astudio.services.rtsp.cfg.RTSPCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

/**
 * Lists the shared RTSP address book. Opened for a service (params[0]), picking an entry assigns
 * that address to the service and restarts it; opened without one, the chosen id is returned
 * through setResult.
 */
public class RTSPAddressBookDialog extends DialogFragmentEx {
    /**
     * Set in build; when no book is registered it stays null and rebuild is never called.
     */
    private RTSPAddressBookSharedCfg addressBook;
    /**
     * Stays null when the dialog has no parameter; a null rtspCfg is what selects picker mode in
     * the click handler and in onResult.
     */
    private Service service;
    private RTSPCfg rtspCfg;

    public void rebuild() {
        if (getParams().isExists()) {
            service = (Service) getParams().get();
            rtspCfg = (RTSPCfg) service.getServiceCustomCfg();
        }
        body.removeAllViews();
        ChoiceListView list = addChoiceListView();
        list.enableMove(addressBook.getAddressBookList());
        // One row per address. The labelled scan below stops both loops at the first RTSP service
        // whose address id equals this row's id. This includes the current service's own address,
        // so that address can never be removed here.
        for (RTSPAddressCfg address : addressBook.getAddressBookList()) {
            // an address used by any RTSP service can't be removed or taken by another one
            boolean deleteFlag = true;
            all:
            for (TaskCfg cfg : Modules.getModule(Config.class).getRootCfg().getTasks()) {
                for (ServiceCfg serviceCfg : cfg.getServicesList()) {
                    if (serviceCfg.getServiceCustomCfg() instanceof RTSPCfg && address.getId() == ((RTSPCfg) serviceCfg.getServiceCustomCfg()).getAddressId()) {
                        deleteFlag = false;
                        break all;
                    }
                }
            }
            // The click and remove lambdas need an effectively final copy of the flag.
            final boolean finalDeleteFlag = deleteFlag;
            ChoiceListView.PMenu menu = list.add(address.getLabel(), rtspCfg != null && rtspCfg.getAddressId() == address.getId(), 0, new Call() {
                @Override
                public void back() {
                    // the service's own address can be chosen again, one used elsewhere can't
                    if (rtspCfg != null && rtspCfg.getAddressId() == address.getId() || finalDeleteFlag) {
                        dismiss();
                        // Picking the address the service already has only dismisses; neither the
                        // config nor the service changes.
                        if (rtspCfg == null) {
                            setResult(address.getId());
                        } else if (rtspCfg.getAddressId() != address.getId()) {
                            synchronized (Config.apply()) {
                                rtspCfg.setAddressId(address.getId());
                            }
                            service.restart();
                        }
                    } else {
                        show(MessageBoxDialog.class, A.s(R.string.this_address_already_use));
                    }
                }
            }).add(R.string.settings, () -> show(RTSPAddressDialog.class, address.getId()));
            if (finalDeleteFlag) {
                menu.add(R.string.remove, () -> {
                    show(ConfirmDialog.class, A.s(R.string.remove) + " " + address.getLabel())
                            .setResultCallBack(result -> {
                                // The address is removed only after the confirm dialog reports a
                                // result.
                                synchronized (Config.apply()) {
                                    addressBook.remove(address);
                                }
                            });
                });
            }
        }
    }

    @Override
    public void onResult(final Class<?> _class, Object... params) {
        // rebuild at the end runs for any child result, not only this one. The unboxed id is
        // applied only if it differs from the current one and no service references it. For
        // example, with the service on id 3, saving new address 7 assigns 7, while saving address
        // 5 used elsewhere keeps 3.
        if (RTSPAddressDialog.class == _class) {
            if (rtspCfg != null) {
                if (rtspCfg.getAddressId() != (Integer) params[0] && !isAddressInUse((Integer) params[0])) {
                    synchronized (Config.apply()) {
                        rtspCfg.setAddressId((Integer) params[0]);
                    }
                }
            } else {
                // without a service the book is a picker and passes the new id on
                dismiss();
                setResult(params[0]);
            }
            // restart even with the same id: the address itself may have been edited
            if (service != null) {
                service.restart();
            }
        }
        rebuild();
    }

    /**
     * Same scan as in rebuild. It returns true for an id held by any RTSP service in any task,
     * including this dialog's own service.
     */
    private static boolean isAddressInUse(int id) {
        for (TaskCfg cfg : Modules.getModule(Config.class).getRootCfg().getTasks()) {
            for (ServiceCfg serviceCfg : cfg.getServicesList()) {
                if (serviceCfg.getServiceCustomCfg() instanceof RTSPCfg && id == ((RTSPCfg) serviceCfg.getServiceCustomCfg()).getAddressId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void build() {
        addressBook = (RTSPAddressBookSharedCfg) ServicesParams.getSharedCfg(RTSPAddressBookSharedCfg.class);
        if (addressBook == null) {
            return;
        }
        rebuild();
        buildChild(ServicesParams.findServiceCfgCustomClass(RTSPCfg.class).getDefName() + " " + A.s(R.string.address_book));
        // the book stays open while an address is added
        setNeutral(R.string.add_address).setCallback(() -> show(RTSPAddressDialog.class)).disableDismiss();
    }
}

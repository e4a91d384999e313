/*
 * Shows the shared SRT address book as a choice list. Tapping an entry either returns its id to
 * the caller or switches the current service's SRTCfg to that address and restarts the service.
 * rebuild scans the services of every task to find addresses that some SRTCfg refers to, and
 * offers removal only for addresses that nothing uses. Adding or editing an address goes through
 * SRTAddressDialog, whose result comes back in onResult; onResult may repoint the service,
 * restarts it when one is attached, and rebuilds the list. If build finds no shared address book,
 * it returns without building anything.
 */
package miv.astudio.services.srt.ui;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.calls.Call;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.services.srt.cfg.SRTAddressBookSharedCfg;
import miv.astudio.services.srt.cfg.SRTAddressCfg;
import miv.astudio.services.srt.cfg.SRTCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class SRTAddressBookDialog extends DialogFragmentEx {
    private SRTAddressBookSharedCfg addressBook;
    private Service service;
    private SRTCfg srtCfg;

    /**
     * Clears the body and refills it from addressBook, so build must have set addressBook first;
     * onResult calls this again after every edit.
     */
    public void rebuild() {
        if (getParams().isExists()) {
            service = getParams().get();
            // Without params, service and srtCfg stay null and the dialog works as a plain picker
            // that hands back an id through setResult.
            srtCfg = (SRTCfg) service.getServiceCustomCfg();
        }
        body.removeAllViews();
        ChoiceListView list = addChoiceListView();
        list.enableMove(addressBook.getAddressBookList());
        for (SRTAddressCfg address : addressBook.getAddressBookList()) {
            // an address used by any SRT service can't be removed
            boolean deleteFlag = true;
            // The labelled break leaves both loops at the first SRTCfg that points at this
            // address, so each entry costs at most one pass over all tasks and their services.
            all:
            for (TaskCfg cfg : Modules.getModule(Config.class).getRootCfg().getTasks()) {
                for (ServiceCfg serviceCfg : cfg.getServicesList()) {
                    if (serviceCfg.getServiceCustomCfg() instanceof SRTCfg && address.getId() == ((SRTCfg) serviceCfg.getServiceCustomCfg()).getAddressId()) {
                        deleteFlag = false;
                        break all;
                    }
                }
            }
            // Copied into a final local so the anonymous Call below can capture it.
            final boolean finalDeleteFlag = deleteFlag;
            // The second argument marks the entry as chosen when the current service already uses
            // it.
            ChoiceListView.PMenu menu = list.add(address.getLabel(), srtCfg != null && srtCfg.getAddressId() == address.getId(), 0, new Call() {
                @Override
                public void back() {
                    // A pick is accepted when it is the current address or when no service uses
                    // it. For example, if the service uses id 3 and entry 5 belongs to another
                    // service, a message box is shown instead.
                    if (srtCfg != null && srtCfg.getAddressId() == address.getId() || finalDeleteFlag) {
                        dismiss();
                        if (srtCfg == null) {
                            setResult(address.getId());
                        } else if (srtCfg.getAddressId() != address.getId()) {
                            // Config changes in these dialogs are made while holding the object
                            // returned by Config.apply().
                            synchronized (Config.apply()) {
                                srtCfg.setAddressId(address.getId());
                            }
                            service.restart();
                        }
                    } else {
                        show(MessageBoxDialog.class, A.s(R.string.this_address_already_use));
                    }
                }
            }).add(R.string.settings, () -> show(SRTAddressDialog.class, address.getId()));
            if (finalDeleteFlag) {
                menu.add(R.string.remove, () -> {
                    show(ConfirmDialog.class, A.s(R.string.remove) + " " + address.getLabel())
                            .setResultCallBack(result -> {
                                synchronized (Config.apply()) {
                                    addressBook.remove(address);
                                }
                            });
                });
            }
        }
    }

    /**
     * The same scan as in rebuild, as a predicate: true when any service in any task has an SRTCfg
     * whose address id equals id.
     */
    private static boolean isAddressInUse(int id) {
        for (TaskCfg cfg : Modules.getModule(Config.class).getRootCfg().getTasks()) {
            for (ServiceCfg serviceCfg : cfg.getServicesList()) {
                if (serviceCfg.getServiceCustomCfg() instanceof SRTCfg && id == ((SRTCfg) serviceCfg.getServiceCustomCfg()).getAddressId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onResult(final Class<?> _class, Object... params) {
        if (SRTAddressDialog.class == _class) {
            // params[0] is the saved address id. The service is repointed only when there is one,
            // its id differs, and no service already uses that id, as with a newly added address.
            if (srtCfg != null && srtCfg.getAddressId() != (int) params[0] && !isAddressInUse((int) params[0])) {
                synchronized (Config.apply()) {
                    srtCfg.setAddressId((int) params[0]);
                }
            }
            // Restarts the attached service even when its address id did not change.
            if (service != null) {
                service.restart();
            }
        }
        rebuild();
    }

    @Override
    public void build() {
        // With no shared config, build returns before the list, title and add button are created.
        addressBook = ServicesParams.getSharedCfg(SRTAddressBookSharedCfg.class);
        if (addressBook == null) {
            return;
        }
        rebuild();
        buildChild(ServicesParams.findServiceCfgCustomClass(SRTCfg.class).getDefName() + " " + A.s(R.string.address_book));
        // disableDismiss keeps this list open while the add button opens the child editor.
        setNeutral(R.string.add_address).setCallback(() -> show(SRTAddressDialog.class)).disableDismiss();
    }
}

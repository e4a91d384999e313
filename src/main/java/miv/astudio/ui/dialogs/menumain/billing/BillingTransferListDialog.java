/*
 * Lists the licenses the server holds for other devices that can be moved to the requested SKU on
 * this device. A StaticObject held in the dialog parameters sends one list request, filters the
 * records and hands them, or a message, to update on the current instance. Picking an entry asks
 * for confirmation and then opens BillingTransferConfirmationDialog with the record and the SKU.
 * The find button opens BillingFindLicenseDialog, whose result resets the StaticObject and
 * rebuilds the dialog, so a fresh list is fetched.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import android.view.Gravity;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.DeviceId;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallObjs;
import miv.astudio.common.objs.Hash;
import miv.astudio.modules.billing.Billing;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class BillingTransferListDialog extends DialogFragmentEx {

    private TextView tvMessage;
    /**
     * SKU id from the parameter, passed on with each chosen license so the transfer is checked
     * against it.
     */
    private String requestSkuId;

    @Override
    public void build() {
        requestSkuId = (String) getParams().get();
        clear();
        buildChild(R.string.transfer_license);
        addSpace();
        tvMessage = addTextView("");
        addSpace();
        tvMessage.setGravity(Gravity.CENTER);

        StaticObject staticObject = (StaticObject) getParams().getStaticObject();
        if (staticObject == null)
            getParams().setStaticObject(new StaticObject(this));
        else
            staticObject.setDialog(this);
    }

    /**
     * A null list means there is no usable result yet, so only the message is shown. A non-null
     * list replaces the content with one choice entry per license, labelled by
     * BillingLicense.toString. showFind carries the end flag, so the find button appears only
     * after a successful request.
     */
    public void update(String message, boolean showFind, ArrayList<BillingLicense> list) {
        if (isDismiss()) return;

        if (list == null) {
            tvMessage.setText(message);
        } else {
            clear();
            LinkedList<String> ls = new LinkedList<>();
            for (BillingLicense l : list)
                ls.add(l.toString());
            addChoiceListView(ls, position -> {
                final BillingLicense item = list.get(position);
                show(ConfirmDialog.class,
                        item + "\n" +
                                A.s(R.string.transfer_license_from_device)
                ).setResultCallBack(new CallObjs() {
                    @Override
                    public void back(Object... os) {
                        BillingTransferListDialog.this.show(BillingTransferConfirmationDialog.class, item, requestSkuId);
                    }
                });
            });
            addSpace();
        }

        if (showFind)
            addButton(R.string.find_the_license, () -> {
                show(BillingFindLicenseDialog.class);
            });
    }

    private class StaticObject {
        private BillingTransferListDialog billingTransferListDialog;
        private String messages = A.s(R.string.please_wait);
        private boolean endFlag = false;
        private ArrayList<BillingLicense> licenses = null;

        public StaticObject(BillingTransferListDialog billingTransferListDialog) {
            setDialog(billingTransferListDialog);
            Modules.getModule(Billing.class).getLicenseStore().requestLicenseToServer(true, 2,
                    new Hash("list", true), (os) -> {
                        // os[0] is the success flag, os[1] the error detail and os[2] the response
                        // map, whose "list" entry holds Gson LinkedTreeMap records.
                        if ((Boolean) os[0]) {
                            endFlag = true;
                            HashMap<String, Object> preResult = (HashMap<String, Object>) os[2];
                            if (preResult != null) {
                                try {
                                    if (preResult.get("list") != null) {
                                        ArrayList<BillingLicense> billingLicenses = new ArrayList<>();
                                        for (LinkedTreeMap m : (ArrayList<LinkedTreeMap>) preResult.get("list"))
                                            billingLicenses.add(new BillingLicense(m));
                                        // keep only licenses of other devices that match the requested SKU
                                        for (Iterator<BillingLicense> it = billingLicenses.iterator(); it.hasNext(); ) {
                                            BillingLicense lic = it.next();
                                            // For requestSkuId "remove_watermark", a record with a
                                            // foreign device id and sku_id "all" is kept. A record
                                            // with an empty device id, this device's id or another
                                            // SKU is removed.
                                            if (lic.deviceId != null && lic.deviceId.length() > 0
                                                    && !DeviceId.isDeviceId(lic.deviceId)
                                                    && (Utils.equals(lic.skuId, requestSkuId)
                                                    || Utils.equals(lic.skuId, "all")))
                                                continue;
                                            it.remove();
                                        }
                                        // An empty filtered list leaves licenses null. That, like
                                        // a parse exception, leads to the no-licenses message.
                                        if (billingLicenses.size() > 0)
                                            licenses = billingLicenses;
                                    }
                                } catch (Exception e) {
                                    L.e("BillingTransferListDialog", "parse", e);
                                }
                            }
                            if (licenses == null)
                                messages = A.s(R.string.no_licenses_found);
                        } else {
                            // A failed request leaves endFlag false, so no find button is offered
                            // next to the error text.
                            messages = A.s(R.string.error) + ": " + os[1] + "\n\n" +
                                    A.s(R.string.please_try_again_later);
                        }
                        this.billingTransferListDialog.post(this::update);
                    });

        }

        public void update() {
            billingTransferListDialog.update(messages, endFlag, licenses);
        }

        public void setDialog(BillingTransferListDialog billingTransferListDialog) {
            this.billingTransferListDialog = billingTransferListDialog;
            update();
        }
    }

    @Override
    public void onResult(Class<?> cls, Object... objs) {
        if (cls == BillingFindLicenseDialog.class) {
            getParams().setStaticObject(null);
            build();
        }
    }
}

/*
 * Entry dialog for buying or restoring the product whose SKU name is the parameter. It offers a
 * Google Play purchase, a transfer from another device and code entry, each opened with the same
 * SKU. showThankForPurchase checks the license and shows a thank-you box, both on build and when
 * the server request started by StaticObject completes.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.AppConfig;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.modules.billing.Billing;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;

public class BillingMainDialog extends DialogFragmentEx {

    private MainActivity mainActivity;

    @Override
    public void build() {
        mainActivity = getMainActivity();
        showThankForPurchase(this);
        buildChild(R.string.remove_watermark);

        // The StaticObject lives in the parameters, so only the first build sends the license
        // request; later builds just point it at the new instance.
        if (getParams().getStaticObject() == null)
            getParams().setStaticObject(new StaticObject(this));
        else
            ((StaticObject) getParams().getStaticObject()).setDialog(this);

        int resMessage = 0;
        // valueOf throws IllegalArgumentException unless the parameter is exactly an SKU_IDS
        // constant name. For constants other than remove_watermark, resMessage stays 0.
        switch (AppConfig.SKU_IDS.valueOf(getParams().get().toString())) {
            case remove_watermark:
                resMessage = R.string.remove_watermark_from_stream;
                break;
            default:
                break;
        }

        DialogTools.setLayoutParamsMW(addButton(resMessage, () -> {
            show(BillingGoogleDialog.class, (Object) getParams().get());
        }));

        DialogTools.setLayoutParamsMW(addButton(R.string.transfer_license_from_another_device, () -> {
            show(BillingTransferListDialog.class, (Object) getParams().get());
        }));

        DialogTools.setLayoutParamsMW(addButton(R.string.enter_code, () -> {
            show(BillingEnterCodeDialog.class, (Object) getParams().get());
        }));
    }

    private class StaticObject {
        private BillingMainDialog billingMainDialog;

        public StaticObject(BillingMainDialog billingMainDialog) {
            this.billingMainDialog = billingMainDialog;
            Modules.getModule(Billing.class).getLicenseStore().requestLicenseToServer(true, 1, null, (os) -> {
                showThankForPurchase(this.billingMainDialog);
            });
        }

        public void setDialog(BillingMainDialog billingMainDialog) {
            this.billingMainDialog = billingMainDialog;
        }
    }

    /**
     * Both build and the request callback call this, so the message box check runs now and again
     * inside the posted task. That way only one box appears, and none appears on a dismissed
     * dialog. Any exception is logged and ignored, so a failed check does not break the caller.
     */
    public static void showThankForPurchase(DialogFragmentEx dialogFragmentEx) {
        try {
            if (Modules.getModule(Billing.class).getLicenseStore().checkLicense(dialogFragmentEx.getParams().get().toString())) {
                if (!dialogFragmentEx.existsDialogByClass(MessageBoxDialog.class)) {
                    dialogFragmentEx.post(() -> {
                        if (dialogFragmentEx.isDismiss() || dialogFragmentEx.existsDialogByClass(MessageBoxDialog.class))
                            return;
                        dialogFragmentEx.show(MessageBoxDialog.class,
                                A.s(R.string.thank_for_purchase), true);
                    });
                }
            }
        } catch (Exception e) {
            L.e(dialogFragmentEx.getDialogName(), "showThankForPurchase", e);
        }
    }
}

/*
 * Runs a Google Play purchase of the watermark-removal SKU and shows its progress messages. A
 * StaticObject stored in the Billing module, not in the dialog parameters, starts the
 * BillingGoogle flow only when the SKU parameter has no license yet. It relays each callback's
 * message and end flag to the current dialog. When the flow ends it unregisters itself, so the
 * next opening starts a new purchase.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import android.view.Gravity;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.AppConfig;
import miv.astudio.base.Modules;
import miv.astudio.modules.billing.Billing;
import miv.astudio.modules.billing.BillingGoogle;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class BillingGoogleDialog extends DialogFragmentEx {

    private TextView tvMessage;

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    @Override
    public void build() {
        BillingMainDialog.showThankForPurchase(this);
        setCancelOff();
        setTitle(R.string.google_play_billing);
        // With a valid license, pressing the button also closes every dialog in the chain through
        // dismissAll.
        setPositive(R.string.cancel).setCallback(() -> {
            if (Modules.getModule(Billing.class).getLicenseStore().checkLicense(getParams().get().toString()))
                dismissAll();
        });

        addSpace();
        tvMessage = addTextView("");
        addSpace();

        tvMessage.setGravity(Gravity.CENTER);

        Billing bm = Modules.getModule(Billing.class);
        // A running flow outlives a rebuilt dialog: the existing object is rebound instead of
        // starting a second purchase.
        if (bm.getGoogleBillingForDialog() == null)
            bm.setGoogleBillingForDialog(new StaticObject(this));
        else
            bm.getGoogleBillingForDialog().setDialog(this);
    }

    public class StaticObject {
        private BillingGoogleDialog billingGoogleDialog;
        private boolean endFlag = false;
        private String message = A.s(R.string.please_wait);

        public StaticObject(BillingGoogleDialog billingGoogleDialog) {
            setDialog(billingGoogleDialog);

            if (!Modules.getModule(Billing.class).getLicenseStore().checkLicense(getParams().get().toString())) {
                new BillingGoogle(
                        (endFlag, message) -> {
                            this.endFlag = endFlag;
                            this.message = message;
                            // Clearing the module reference on the end callback lets a later build
                            // create a fresh StaticObject.
                            if (endFlag)
                                Modules.getModule(Billing.class).setGoogleBillingForDialog(null);
                            this.billingGoogleDialog.post(this::update);
                        }, 1, AppConfig.SKU_IDS.remove_watermark.toString(), billingGoogleDialog.getMainActivity());
            }
        }

        /**
         * Once endFlag is set the button turns to OK. A null message at the end closes this dialog
         * instead of leaving stale text.
         */
        public void update() {
            if (billingGoogleDialog.isDismiss()) return;
            if (endFlag) billingGoogleDialog.setPositive(R.string.ok);
            if (message != null) billingGoogleDialog.setMessage(message);
            else if (endFlag)
                billingGoogleDialog.dismiss();
        }

        public void setDialog(BillingGoogleDialog billingGoogleDialog) {
            this.billingGoogleDialog = billingGoogleDialog;
            update();
        }
    }
}

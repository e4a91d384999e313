/*
 * Moves a license record from another device to this one through the server and reports the
 * result. The parameters are the BillingLicense to move and, at index 1, the requested SKU id. A
 * StaticObject held in the dialog parameters sends one request carrying a transfer item built
 * around the license's hash. It keeps the resulting message and flags and pushes them to whichever
 * dialog instance is current through update.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import android.view.Gravity;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.objs.Arr;
import miv.astudio.common.objs.Hash;
import miv.astudio.modules.billing.Billing;
import miv.astudio.modules.billing.LicenseStore;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class BillingTransferConfirmationDialog extends DialogFragmentEx {

    private TextView tvMessage;

    @Override
    public void build() {
        buildRoot(R.string.transfer_license);
        setPositive(R.string.cancel);
        addSpace();
        tvMessage = addTextView("");
        addSpace();
        tvMessage.setGravity(Gravity.CENTER);

        // Rebuilding reuses the object, so the transfer request is sent only once.
        if (getParams().getStaticObject() == null)
            getParams().setStaticObject(new StaticObject(this));
        else
            ((StaticObject) getParams().getStaticObject()).setDialog(this);
    }

    /**
     * Late results after dismissal are ignored. endFlag changes Cancel to OK, and okFlag makes OK
     * also close the whole chain.
     */
    public void update(String message, boolean endFlag, boolean okFlag) {
        if (isDismiss()) return;
        if (message != null)
            tvMessage.setText(message);
        if (endFlag)
            setPositive(R.string.ok);
        if (okFlag)
            setPositive(R.string.ok).setCallback(() -> dismissAll());
    }

    private class StaticObject {
        private BillingTransferConfirmationDialog billingTransferConfirmationDialog;
        private String messages = A.s(R.string.please_wait);
        private boolean endFlag = false;
        private boolean okFlag = false;

        public StaticObject(BillingTransferConfirmationDialog billingTransferConfirmationDialog) {
            setDialog(billingTransferConfirmationDialog);
            // The adds list holds what LicenseStore.addRequiredParams builds for the "transfer"
            // action, with the license hash under "license".
            Modules.getModule(Billing.class).getLicenseStore().requestLicenseToServer(true, 2,
                    new Hash("adds", new Arr(LicenseStore.addRequiredParams("transfer",
                            new Hash("license", ((BillingLicense) getParams().get()).getHash())
                    ))), (os) -> {
                        // On a successful request the license is checked again for the requested
                        // SKU. A valid license gives the done text and okFlag; otherwise the
                        // not-found text is shown with only endFlag set. On failure, os[1] goes
                        // into the error text and endFlag stays false, so the button keeps saying
                        // Cancel.
                        if ((Boolean) os[0]) {
                            endFlag = true;
                            if (Modules.getModule(Billing.class).getLicenseStore().checkLicense((String) getParams().get(1))) {
                                okFlag = true;
                                messages = A.s(R.string.transfer_done);
                            } else
                                messages = A.s(R.string.license_not_found);
                        } else {
                            messages = A.s(R.string.error) + ": " + os[1] + "\n\n" +
                                    A.s(R.string.please_try_again_later);
                        }
                        this.billingTransferConfirmationDialog.post(this::update);
                    });

        }

        public void update() {
            billingTransferConfirmationDialog.update(messages, endFlag, okFlag);
        }

        public void setDialog(BillingTransferConfirmationDialog billingTransferConfirmationDialog) {
            this.billingTransferConfirmationDialog = billingTransferConfirmationDialog;
            update();
        }
    }
}

/*
 * Shows the result of a server license check after a code is entered, with a Cancel button that
 * turns into OK when the check ends. build lays out the message view and binds the dialog to a
 * StaticObject kept in the dialog parameters. That object starts one server request, holds the
 * message and flags, and pushes them into update on whichever dialog instance is current. The
 * parameter is the SKU id that the license is checked against.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import android.view.Gravity;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.modules.billing.Billing;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class BillingEnterCodeConfirmationDialog extends DialogFragmentEx {

    private TextView tvMessage;

    @Override
    public void build() {
        buildRoot(R.string.license_check);
        setPositive(R.string.cancel);
        addSpace();
        tvMessage = addTextView("");
        addSpace();
        tvMessage.setGravity(Gravity.CENTER);

        // Only the first build creates the StaticObject and so starts the request. A later build
        // of a new instance rebinds the existing object, which replays the stored message and
        // flags at once.
        if (getParams().getStaticObject() == null)
            getParams().setStaticObject(new StaticObject(this));
        else
            ((StaticObject) getParams().getStaticObject()).setDialog(this);
    }

    /**
     * endFlag swaps Cancel for OK, and okFlag also makes OK close the whole dialog chain through
     * dismissAll. Calls after dismissal are dropped, so a late result never touches a closed
     * dialog.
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
        private BillingEnterCodeConfirmationDialog billingEnterCodeConfirmationDialog;
        private String messages = A.s(R.string.please_wait);
        private boolean endFlag = false;
        private boolean okFlag = false;

        public StaticObject(BillingEnterCodeConfirmationDialog billingEnterCodeConfirmationDialog) {
            setDialog(billingEnterCodeConfirmationDialog);
            // os[0] is read as the success flag. A successful request whose license check for the
            // SKU fails gives the rejection text; every other outcome sets okFlag with the
            // thank-you text. The result is handed to the dialog through post.
            Modules.getModule(Billing.class).getLicenseStore().requestLicenseToServer(true, 1, null, (os) -> {
                endFlag = true;
                if ((Boolean) os[0] && !Modules.getModule(Billing.class).getLicenseStore().checkLicense((String) getParams().get())) {
                    messages = A.s(R.string.license_rejected);
                } else {
                    okFlag = true;
                    messages = A.s(R.string.thank_for_purchase);
                }
                this.billingEnterCodeConfirmationDialog.post(this::update);
            });

        }

        public void update() {
            billingEnterCodeConfirmationDialog.update(messages, endFlag, okFlag);
        }

        /**
         * Rebinding calls update right away, so a new instance shows the please-wait text or the
         * final result without waiting for another callback.
         */
        public void setDialog(BillingEnterCodeConfirmationDialog billingEnterCodeConfirmationDialog) {
            this.billingEnterCodeConfirmationDialog = billingEnterCodeConfirmationDialog;
            update();
        }
    }
}

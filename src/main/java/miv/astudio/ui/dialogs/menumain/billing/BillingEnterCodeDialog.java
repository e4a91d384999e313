/*
 * Lets the user type a license code for the SKU given as the dialog parameter, and enables Save
 * only while LicenseCode.checkCode accepts the text for that SKU. Save hands the code to the
 * license store and opens BillingEnterCodeConfirmationDialog with the same SKU to show the server
 * result.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import android.view.Gravity;
import android.widget.EditText;

import miv.astudio.R;
import miv.astudio.base.Modules;
import miv.astudio.modules.billing.Billing;
import miv.astudio.modules.billing.LicenseCode;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class BillingEnterCodeDialog extends DialogFragmentEx {

    @Override
    public void build() {
        EditText et = addEditText("");
        et.setGravity(Gravity.CENTER);
        et.setHint("XXXX-XXXX-XXXX-XXXX");
        et.requestFocus();
        UITools.setTextChangedListener(getDialogName(), et, (String text) -> update(text));

        buildChild(R.string.enter_code);
        // Save starts disabled, so an empty field cannot be submitted before the first text change
        // runs update.
        setPositive(R.string.save).setCallback(() -> {
            Modules.getModule(Billing.class).getLicenseStore().enterCode(et.getText().toString());
            show(BillingEnterCodeConfirmationDialog.class, (Object) getParams().get());
        }).setEnabled(false).disableDismiss();
    }

    private void update(String text) {
        getDialogButtons().getPositive().setEnabled(LicenseCode.checkCode(text, getParams().get().toString()));
    }
}

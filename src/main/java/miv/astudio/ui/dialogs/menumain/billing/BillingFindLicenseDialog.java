/*
 * Searches for a license by device id, license code or order id and sends the search to the
 * license store as a "link" packet. The spinner position picks the input kind, and update
 * re-checks the text on each change or selection, storing the normalized value and the key name
 * the Find button sends. setResult then reports back to the opener.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import android.view.Gravity;
import android.widget.EditText;

import java.util.Arrays;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.DeviceId;
import miv.astudio.common.objs.Hash;
import miv.astudio.modules.billing.Billing;
import miv.astudio.modules.billing.LicenseCode;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class BillingFindLicenseDialog extends DialogFragmentEx {

    private EditText et;
    /**
     * 0 is device id, 1 is license code and 2 is order id, following the spinner order.
     */
    private int selected = 0;
    private String value;
    private String name;

    @Override
    public void build() {
        setTitle(R.string.find_the_license);

        addSpinner(R.string.enter, 0, Arrays.asList(
                A.s(R.string.device_id),
                A.s(R.string.license_code),
                A.s(R.string.order_id)
        ), position -> {
            selected = position;
            update();
        });

        et = addEditText("");
        UITools.setTextChangedListener(getDialogName(), et, (String text) -> update());
        et.setGravity(Gravity.CENTER);

        setNegative(R.string.back);
        setPositive(R.string.find).setCallback(() -> {
            Modules.getModule(Billing.class).getLicenseStore().buildSendPacket("link", new Hash(name, value));
            setResult();
        });

        // Runs once so the hint, key and button state match the default selection before any
        // input.
        update();
    }

    /**
     * Each branch sets the hint and decides whether Find is enabled. Only a valid value is
     * replaced by its normalized form, and an invalid one is never sent because the button stays
     * disabled.
     */
    private void update() {
        value = et.getText().toString();
        boolean enabled = false;
        switch (selected) {
            case 0:
                et.setHint("XXXX-XXXX-XXXX");
                enabled = DeviceId.checkSum(value);
                if (enabled) value = DeviceId.normalization(value);
                name = "other_dev_id";
                break;
            case 1:
                et.setHint("XXXX-XXXX-XXXX-XXXX");
                enabled = LicenseCode.checkSum(value);
                if (enabled) value = LicenseCode.normalization(value);
                name = "code";
                break;
            case 2:
                et.setHint("GPA.DDDD-DDDD-DDDD-DDDDD");
                // Length is taken before trimming, so "GPA.1" (5 chars) keeps Find disabled, while
                // "GPA.12" enables it and is sent uppercased.
                enabled = value.length() > 5;
                if (enabled) value = value.trim().toUpperCase();
                name = "order_id";
                break;
        }
        getDialogButtons().getPositive().setEnabled(enabled);
    }
}

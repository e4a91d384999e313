/*
 * Builds the feedback dialog and, on Send, hands an email to whatever app the user picks from the
 * system chooser. The two checkboxes set the auto error-report preference and the local
 * addLogsFlag. sendEmail reads that flag and, when it is set, writes device info to a cache file
 * and shares it through a FileProvider URI. If the file cannot be shared, the same text goes
 * inline in the body instead.
 */
package miv.astudio.ui.dialogs.menumain;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.DeviceId;
import miv.astudio.common.DeviceInfo;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.modules.billing.Billing;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

//////////////////////////////////////////////////////////////
// EmailFeedbackDialog
//////////////////////////////////////////////////////////////
public class EmailFeedbackDialog extends DialogFragmentEx {
    /**
     * Defaults to on and lives only in this dialog instance. The checkbox in build writes it, and
     * sendEmail reads it.
     */
    private boolean addLogsFlag = true;

    private void sendEmail() {// Implicit Intent that will launch existing email app to handle the intent
        String info = null;
        Uri uri = null;
        // A failure at any step is logged, not thrown, so the email is still sent. If getAll
        // throws, info stays null and no device info is attached. If only the file step fails,
        // info is set but uri is null, and the text goes inline in the body.
        if (addLogsFlag) {
            try {
                info = new DeviceInfo().getAll();
                File file = new File(context.getCacheDir(), "InfoAndLogs.txt");
                // The old file is removed first so the new info fully replaces it. If the delete
                // fails, attaching is abandoned.
                if (file.exists()) {
                    if (!file.delete()) throw new Exception("delete");
                }
                try (FileOutputStream fileStream = new FileOutputStream(file)) {
                    fileStream.write(info.getBytes(StandardCharsets.UTF_8));
                }
                uri = FileProvider.getUriForFile(context, "miv.astudio", file);
            } catch (Exception e) {
                L.e(getDialogName(), "sendEmail", e);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        // Paid users get a "P " marker in the subject, placed before the device id.
        String p = Modules.getModule(Billing.class).getLicenseStore().isPaid() ? "P " : "";

        intent.putExtra(Intent.EXTRA_SUBJECT,
                A.l(R.string.app_name) + ". " + A.l(R.string.feedback) + " " + p + DeviceId.getId());

        intent.putExtra(Intent.EXTRA_TEXT,
                "Hello, Max\r\n");
        intent.setType("text/plain");

        // Either attaches the file or overwrites EXTRA_TEXT with the greeting followed by the
        // info. The attachment wins whenever a URI exists.
        if (addLogsFlag && info != null) {
            if (uri != null) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else intent.putExtra(Intent.EXTRA_TEXT,
                    "Hello, Max\r\n\r\n\r\n" + info);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.choose_email_app)));

        // The chooser runs as its own activity, so the dialog chain can be closed straight away.
        dismissAll();
    }

    @Override
    public void build() {
        addCheckBox(R.string.send_error_reports, Pref.getBool(P.SEND_ERROR_MESSAGES_AUTO), (b) -> Pref.putBool(P.SEND_ERROR_MESSAGES_AUTO, b));
        addCheckBox(R.string.add_logs, addLogsFlag, (b) -> addLogsFlag = b);

        setTitle(R.string.email_feedback);
        setPositive(R.string.send).setCallback(this::sendEmail);
        setNegative(R.string.cancel);
    }
}

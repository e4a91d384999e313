/*
 * Runs a recurring background sync of Google purchases and holds the shared license store for the
 * other billing classes. init creates the store and a timer whose first run comes after one second
 * and then repeats; each run builds a sync-mode BillingGoogle only while no dialog object is
 * registered, and a successful sync asks the store to send its ping. Registering a dialog object
 * closes the sync client in progress.
 */
package miv.astudio.modules.billing;

import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.base.Module;
import miv.astudio.common.L;
import miv.astudio.ui.dialogs.menumain.billing.BillingGoogleDialog;

public class Billing extends Module {

    private static String TAG = "Billing";

    private LicenseStore licenseStore;
    private Timer timer;
    private BillingGoogleDialog.StaticObject googleBillingForDialog = null;
    private BillingGoogle billingGoogle = null;

    public Billing() {
        super(TAG);
    }

    @Override
    public void init() {
        licenseStore = new LicenseStore();
        timer = new Timer();
            // The period 3600000 * 3 is 10,800,000 ms, three hours, and the int product fits
            // without overflow.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (googleBillingForDialog == null) {
                            billingGoogle = new BillingGoogle((result, msg) -> {
                                if (result == true) {
                                    licenseStore.sendPingRequestIfNeed();
                                }
                            });
                        }
                    } catch (Exception e) {
                        L.e(TAG, "timer", e);
                    }
                }
            }, 1000, 3600000 * 3);
    }

    public LicenseStore getLicenseStore() {
        return licenseStore;
    }

    public BillingGoogleDialog.StaticObject getGoogleBillingForDialog() {
        return googleBillingForDialog;
    }

    public void setGoogleBillingForDialog(BillingGoogleDialog.StaticObject googleBillingForDialog) {
        // Only a non-null new value closes the running sync client, so clearing the dialog object
        // leaves it running.
        if (googleBillingForDialog != null && billingGoogle != null) {
            billingGoogle.close();
        }
        this.googleBillingForDialog = googleBillingForDialog;
    }

    @Override
    public void close() {
        if (timer != null) {
            timer.cancel();
        }
    }
}

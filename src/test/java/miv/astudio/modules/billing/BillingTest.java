package miv.astudio.modules.billing;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import miv.astudio.R;
import miv.astudio.RunApp;
import miv.astudio.base.A;
import miv.astudio.base.AppConfig;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.DeviceId;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.objs.Hash;
import miv.astudio.core.gl.GlLogoDrawer;
import miv.astudio.ui.dialogs.menumain.MainMenuDialog;
import miv.astudio.ui.dialogs.menumain.billing.*;
import standin.LicenseServer;

import static miv.astudio.RunApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String KEY_STORE = "src/main/res/raw/tlskey";
    private static final long DAY = 24L * 3600 * 1000;

    private MainActivity act;
    private LicenseServer server;
    private LicenseStore store;

    @Before
    public void setUp() throws Exception {
        // The licence-server stand-in on this machine, trusted through the key store it serves TLS with.
        server = new LicenseServer(8443, KEY_STORE, "password");
        server.start();
        System.setProperty("astudio.control.host", "127.0.0.1");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, "password".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        act = RunApp.start();
        store = Modules.getModule(Billing.class).getLicenseStore();
    }

    @After
    public void tearDown() throws InterruptedException {
        RunApp.exit();
        server.stop();
    }

    /** Calls requestLicenseToServer and returns what its callback got. */
    private Object[] request(boolean force) throws Exception {
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        store.requestLicenseToServer(force, 1, null, answer::complete);
        return answer.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the stand-in has refused n requests in all, then a little longer to see no more come. */
    private void assertRefused(int n) throws Exception {
        for (int i = 0; i < 100 && server.getRefused() < n; i++) Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(n, server.getRefused());
    }

    /** Taps the view showing text (or its tappable parent) in root. */
    private static void tap(View root, int text) {
        RunApp.tap(views(root, A.s(text)).get(0));
    }

    /** Runs the program until a view in d shows part; returns its text. */
    private static String waitShown(DialogFragment d, String part) {
        ArrayList<View> vs = new ArrayList<>();
        for (int i = 0; i < 100 && vs.isEmpty(); i++) {
            RunApp.run(100);
            root(d).findViewsWithText(vs, part, View.FIND_VIEWS_WITH_TEXT);
        }
        return ((TextView) vs.get(0)).getText().toString();
    }

    @Test
    public void removeWatermarkBuyTransferEnterCode() throws Exception {
        tap(act.findViewById(R.id.buttonsMenusLayout), R.string.main_menu);
        tap(root(dlg(MainMenuDialog.class)), R.string.remove_watermark);
        View main = root(dlg(BillingMainDialog.class));

        // Buy: billing answers unpaid, the licence stays unheld and the watermark is drawn.
        tap(main, R.string.remove_watermark_from_stream);
        waitShown(dlg(BillingGoogleDialog.class), "BILLING_UNAVAILABLE");
        assertFalse(store.checkLicense(AppConfig.SKU_IDS.remove_watermark.toString()));
        assertFalse(store.isPaid());
        GlLogoDrawer logo = new GlLogoDrawer(1280, 720);
        logo.draw();
        Field drawer = GlLogoDrawer.class.getDeclaredField("drawer");
        drawer.setAccessible(true);
        assertNotNull("watermark drawn", drawer.get(logo));

        // Transfer: the list shows the licence server's refusal.
        tap(main, R.string.transfer_license_from_another_device);
        assertTrue(waitShown(dlg(BillingTransferListDialog.class), A.s(R.string.error)).contains("403"));

        // Enter code: Save stays disabled for a well-formed code that is not valid.
        tap(main, R.string.enter_code);
        BillingEnterCodeDialog code = dlg(BillingEnterCodeDialog.class);
        ((EditText) root(code).findFocus()).setText("baaa-aaaa-aaaa-aaao");
        RunApp.run(100);
        assertFalse(((AlertDialog) code.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void licenseStoreSendsByItsRulesAndKeepsNothingOnRefusal() throws Exception {
        // The sync timer's first run, a second after the start, finds billing unavailable and pings the
        // licence server; with nothing queued and no new code a first ping only notes the time.
        for (int i = 0; i < 200 && Pref.getLong(P.LAST_CONNECT, 0) == 0; i++) Thread.sleep(50);
        assertTrue(Pref.getLong(P.LAST_CONNECT, 0) > 0);
        // A two-day-old contact sends nothing.
        Pref.putLong(P.LAST_CONNECT, System.currentTimeMillis() - 2 * DAY);
        store.sendPingRequestIfNeed();
        assertRefused(0);

        // Three days since the last contact: it sends (three attempts, each refused) and notes the time.
        Pref.putLong(P.LAST_CONNECT, System.currentTimeMillis() - 4 * DAY);
        store.sendPingRequestIfNeed();
        assertRefused(3);
        assertTrue(Pref.getLong(P.LAST_CONNECT, 0) > System.currentTimeMillis() - DAY);

        // A new code sends at once.
        Pref.putBool(P.SET_CODE, true);
        store.sendPingRequestIfNeed();
        assertRefused(6);
        Pref.putBool(P.SET_CODE, false);

        // Forced: the refusal reaches the caller and grants nothing.
        Object[] answer = request(true);
        assertEquals(false, answer[0]);
        assertTrue((String) answer[1], ((String) answer[1]).contains("403"));
        assertRefused(7);

        // A queued packet sends unforced, and stays queued after a refusal.
        store.buildSendPacket("link", new Hash("other_dev_id", "ABCD-EFGH-JKLM"));
        assertEquals(false, request(false)[0]);
        assertEquals(false, request(false)[0]);
        assertRefused(9);
        assertFalse(store.checkLicense(AppConfig.SKU_IDS.remove_watermark.toString()));
        assertFalse(Pref.getBool(P.SW_FLAG));
    }

    @Test
    public void licenseCodeAndDeviceIdChecksRejectMalformedInput() throws Exception {
        String sku = AppConfig.SKU_IDS.remove_watermark.toString();
        for (String bad : new String[]{"", "BAAA-AAAA", "!AAA-AAAA-AAAA-AAAA", "ZAAA-AAAA-AAAA-AAAA"}) {
            assertFalse(bad, LicenseCode.checkSum(bad));
            assertFalse(bad, LicenseCode.checkCode(bad, sku));
        }
        // Well formed, but no valid code: OK stays disabled and entering it licenses nothing and sends nothing.
        String wellFormed = "baaa-aaaa-aaaa-aaao";
        assertTrue(LicenseCode.checkSum(wellFormed));
        assertEquals("BAAA-AAAA-AAAA-AAA0", LicenseCode.normalization(wellFormed));
        assertFalse(LicenseCode.checkCode(wellFormed, sku));
        store.enterCode(wellFormed);
        assertFalse(store.checkLicense(sku));

        String id = DeviceId.getId();
        assertTrue(DeviceId.checkSum(id.toLowerCase()));
        String changed = (id.charAt(5) == 'A' ? 'B' : 'A') + "";
        assertFalse(DeviceId.checkSum(id.substring(0, 5) + changed + id.substring(6)));
        assertFalse(DeviceId.checkSum(id + "A"));
        assertFalse(DeviceId.checkSum("ABCD-EFGH-JK!M"));
        assertRefused(0);
    }
}

package miv.astudio;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Scanner;

import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.DeviceId;
import miv.astudio.common.Json;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.debug.Debug;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.ConfigAppVersionMod;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.common.ErrorDialog;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.menumain.AboutDialog;
import miv.astudio.ui.dialogs.menumain.EmailFeedbackDialog;
import miv.astudio.ui.dialogs.menumain.MainMenuDialog;
import miv.astudio.ui.dialogs.menumain.settings.SettingsDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 21, 22, 23, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static MainActivity act;

    /** Exit ends in System.exit; while a test runs, that call throws instead. */
    static void noExit() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            public void checkPermission(Permission p, Object c) {}
            public void checkExit(int status) { throw new SecurityException("exit"); }
        });
    }

    @org.junit.Before
    public void dbg() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    static <T extends Fragment> T dlg(Class<T> c) {
        T d = null;
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && ((DialogFragment) f).getDialog().isShowing()) d = c.cast(f);
        return d;
    }

    static View find(View root, String text) {
        ArrayList<View> vs = new ArrayList<>();
        root.findViewsWithText(vs, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View found = null;
        for (View v : vs)
            if (text.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                if (found == null || tappable(v)) found = v;
        if (found == null) throw new AssertionError(text);
        return found;
    }

    static boolean tappable(View v) {
        return v instanceof CompoundButton || v.hasOnClickListeners() || ((View) v.getParent()).hasOnClickListeners();
    }

    static View find(DialogFragment d, String text) {
        return find(d.getDialog().getWindow().getDecorView(), text);
    }

    static void tap(View v) {
        if (!(v instanceof CompoundButton) && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        RunApp.run(60);
    }

    static void tap(DialogFragment d, int id) {
        tap(find(d, A.s(id)));
    }

    static MainMenuDialog mainMenu() {
        tap(find(act.findViewById(R.id.buttonsMenusLayout), A.s(R.string.main_menu)));
        return dlg(MainMenuDialog.class);
    }

    @Test
    public void mainMenuAboutFeedbackSettings() throws Exception {
        act = RunApp.start();
        tap(mainMenu(), R.string.about);
        AboutDialog about = dlg(AboutDialog.class);
        find(about, A.s(R.string.version) + ": " + BuildConfig.VERSION_NAME);
        find(about, A.s(R.string.device_id) + ": " + DeviceId.getId());
        boolean debug = Debug.isEnabled();
        for (int i = 0; i < 5; i++) find(about, A.s(R.string.app_name)).performClick();
        RunApp.run(60);
        assertEquals(!debug, Debug.isEnabled());
        find(dlg(MessageBoxDialog.class), "Debug mode " + (debug ? "off" : "on"));

        tap(mainMenu(), R.string.email_feedback);
        tap(dlg(EmailFeedbackDialog.class), R.string.send);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri logs = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String text = new Scanner(act.getContentResolver().openInputStream(logs)).useDelimiter("\\A").next();
        assertTrue(text.contains("[LOGS]") && text.contains(DeviceId.getId()));

        tap(mainMenu(), R.string.settings);
        SettingsDialog settings = dlg(SettingsDialog.class);
        tap(settings, R.string.autostart_on_boot_up);
        tap(settings, R.string.keep_the_screen_on);
        tap(settings, R.string.show_status_bar);
        tap(settings, R.string.align_to_grid);
        int flags = act.getWindow().getAttributes().flags;
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(Pref.getBool(P.AUTOSTART));
        assertFalse(Pref.getBool(P.ALIGN_TO_GRID, true));
    }

    @Test
    public void backToastsThenExits() {
        act = RunApp.start();
        act.onBackPressed();
        assertEquals(A.s(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        noExit();
        act.onBackPressed();
        RunApp.run(300);
        assertTrue(act.isFinishing());
    }

    static void yes() {
        tap(dlg(ConfirmDialog.class), R.string.yes);
    }

    /** After exit the process would end; here the finished activity's dialogs are closed, then the program starts again. */
    static void exitAndStartAgain() {
        RunApp.run(300);
        assertTrue(act.isFinishing());
        for (Fragment f : act.getSupportFragmentManager().getFragments()) ((DialogFragment) f).dismissAllowingStateLoss();
        RunApp.run(50);
        act = RunApp.start();
    }

    @Test
    public void exitKeepsSettingsForNextStartAndResetClearsThem() {
        act = RunApp.start();
        noExit();
        tap(mainMenu(), R.string.settings);
        tap(dlg(SettingsDialog.class), R.string.save_start_button_state);
        tap(dlg(SettingsDialog.class), R.string.reverse_landscape);
        tap(dlg(MessageBoxDialog.class), R.string.ok);
        exitAndStartAgain();
        assertTrue(RootCfg.getShowTaskCfg().saveStartServicesState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, act.getRequestedOrientation());

        tap(mainMenu(), R.string.settings);
        tap(dlg(SettingsDialog.class), R.string.reset);
        yes();
        exitAndStartAgain();
        assertFalse(RootCfg.getShowTaskCfg().saveStartServicesState());
        tap(mainMenu(), R.string.exit);
        yes();
        RunApp.run(300);
        assertTrue(act.isFinishing());
    }

    @Test
    public void olderVersionSettingsUpgraded() {
        RootCfg old = new RootCfg();
        old.createTask("Main", old.createScene("Default", "dev_camera", new RectCfg(0, 0, 1 << 16, 1 << 16)));
        old.setAudio(new AudioCfg(44100, 0));
        Pref.putStr(P.DATA_CFG, Json.toJson(old).replace("\"mute\":true", "\"mute\":false"));
        Pref.putStr(P.APP_VER, "1.35");
        ConfigAppVersionMod.init();
        act = RunApp.start();
        assertFalse(RootCfg.getShowSceneCfg().getMicrophoneLevelCfg().isMute());
        assertEquals(2, Modules.getModule(Config.class).getRootCfg().getAudio().getChannelCount());
        assertEquals("1.39", Pref.getStr(P.APP_VER));
    }

    @Test
    public void autostartOnBoot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        RunApp.run(50);
        assertNull(shadowOf(app).getNextStartedActivity());
        Pref.putBool(P.AUTOSTART, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        RunApp.run(50);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundErrorsAndToastsReachScreen() throws Exception {
        act = RunApp.start();
        Pref.putBool(P.SHOW_ERROR, true);
        Thread t = new Thread(() -> {
            L.e("Job", "boom", new IllegalStateException("why"));
            L.t("hello");
        });
        t.start();
        t.join();
        RunApp.run(200);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ErrorDialog error = dlg(ErrorDialog.class);
        find(error, "Job boom");
        tap(error, R.string.stop);
        L.e("Job", "again");
        RunApp.run(200);
        assertNull(dlg(ErrorDialog.class));
        ReflectionHelpers.setStaticField(ErrorDialog.class, "dontShowFlag", false);
    }
}

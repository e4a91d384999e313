package miv.astudio.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import miv.astudio.R;
import miv.astudio.RunApp;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.core.service.Service;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.services.recorder.RecorderServiceParams;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.menumain.MainMenuDialog;
import miv.astudio.ui.dialogs.scene.LayerSourceListDialog;
import miv.astudio.ui.dialogs.scene.SceneAudioMixerDialog;
import miv.astudio.ui.dialogs.scene.SceneEditCreateDialog;
import miv.astudio.ui.dialogs.scene.ScenesManagerDialog;
import miv.astudio.ui.dialogs.services.ServiceAddDialog;
import miv.astudio.ui.dialogs.services.ServicesListDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the program builds it (RunApp.start): MainActivity bound to MainService, modules open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = RunApp.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Views under root whose text or description is exactly s. */
    private static ArrayList<View> find(View root, String s) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, s, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.removeIf(v -> !s.equals(String.valueOf(v.getContentDescription())) && !(v instanceof TextView && s.contentEquals(((TextView) v).getText())));
        return views;
    }

    private View menus() {
        return activity.findViewById(R.id.buttonsMenusLayout);
    }

    private void click(String desc) {
        find(menus(), desc).get(0).performClick();
        idle();
    }

    private <T extends DialogFragment> T dialog(Class<T> c) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
        }
        return null;
    }

    /** Clicks the list row named name in an open dialog. */
    private void pick(DialogFragment dialog, String name) {
        ((View) find(dialog.getDialog().getWindow().getDecorView(), name).get(0).getParent()).performClick();
        idle();
    }

    private void positive(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void mainMenuOpensMainMenuDialog() {
        assertTrue(find(menus(), A.s(R.string.main_menu)).get(0).isShown());
        assertTrue(find(menus(), A.s(R.string.services)).get(0).isShown());
        assertTrue(find(menus(), RootCfg.getShowSceneCfg().getName()).get(0).isShown());
        click(A.s(R.string.main_menu));
        assertNotNull(dialog(MainMenuDialog.class));
    }

    @Test
    public void sceneMenuOpensItsDialogs() {
        click(A.s(R.string.scenes));
        assertNotNull(dialog(ScenesManagerDialog.class));
        click(A.s(R.string.scene_settings));
        assertEquals(RootCfg.getShowSceneCfg().getId(), dialog(SceneEditCreateDialog.class).getParams().getInt());
        click(A.s(R.string.audio_mixer));
        assertNotNull(dialog(SceneAudioMixerDialog.class));
    }

    @Test
    public void editorAddsAndRemovesLayer() {
        SceneCfg sceneCfg = RootCfg.getShowSceneCfg();
        click(A.s(R.string.layer));
        assertTrue(A.getActivityState().isEnableEditor());
        click(A.s(R.string.add));
        pick(dialog(LayerSourceListDialog.class), A.s(R.string.device_cameras));
        assertEquals(2, sceneCfg.getLayers().size());
        assertEquals(1, sceneCfg.getFocusLayerIndex());
        click(A.s(R.string.delete));
        positive(dialog(ConfirmDialog.class));
        assertEquals(1, sceneCfg.getLayers().size());
        click(A.s(R.string._return));
        assertFalse(A.getActivityState().isEnableEditor());
        assertTrue(find(menus(), A.s(R.string.main_menu)).get(0).isShown());
    }

    @Test
    public void newServiceGetsMenuAndLosesItOnRemove() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(A.s(R.string.services));
        pick(dialog(ServicesListDialog.class), new RecorderServiceParams().getDefName());
        positive(dialog(ServiceAddDialog.class));
        Service service = Modules.getModule(Core.class).getTasksManager().getShowTask().getServicesManager().getServicesList().get(0);
        String name = service.getServiceCfg().getName();
        assertTrue(find(menus(), name + " " + A.s(R.string.settings)).get(0).isShown());
        // A new service starts with the common start/stop, shown in the main menu instead of its own.
        assertTrue(find(menus(), name + " " + A.s(R.string.play_stop)).isEmpty());
        assertTrue(find(menus(), A.s(R.string.play_stop)).get(0).isShown());

        // Leaving the editor rebuilds the main menu; the service keeps exactly one menu.
        click(A.s(R.string.layer));
        click(A.s(R.string._return));
        assertEquals(1, find(menus(), name + " " + A.s(R.string.settings)).size());

        activity.getMainActivityCommon().getMenuCtrl().getServiceCtrl().removeService(service);
        idle();
        assertTrue(find(menus(), name + " " + A.s(R.string.settings)).isEmpty());
        assertTrue(find(menus(), A.s(R.string.play_stop)).isEmpty());
    }
}

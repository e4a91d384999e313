package miv.astudio.ui;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.core.scene.Scene;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.btnmenu.ButtonsMenu;
import miv.astudio.ui.dialogs.scene.SceneAudioMixerDialog;
import miv.astudio.ui.dialogs.scene.SceneEditCreateDialog;
import miv.astudio.ui.dialogs.scene.ScenesManagerDialog;

/**
 * Scene menu: its label is the name of the shown scene; buttons for the scenes list, the settings
 * of the shown scene, the layer editor and the audio mixer.
 */
public class MenuScene {
    private final MainActivityCommon mainActivityCommon;
    private final ButtonsMenu buttonsMenu;

    public MenuScene(MainActivityCommon mainActivityCommon, MenuCtrl menuCtrl, ButtonsMenu buttonsMenu) {
        this.mainActivityCommon = mainActivityCommon;
        this.buttonsMenu = buttonsMenu;
        buttonsMenu.addButton(R.drawable.ic_scenes, R.string.scenes, () -> A.show(ScenesManagerDialog.class));
        buttonsMenu.addButton(R.drawable.ic_settings, R.string.scene_settings, () ->
                A.show(SceneEditCreateDialog.class, RootCfg.getShowSceneCfg().getId()));
        buttonsMenu.addButton(R.drawable.ic_edit, R.string.layer, menuCtrl::initEditorButtons);
        buttonsMenu.addButton(R.drawable.ic_audio_mixer, R.string.audio_mixer, () ->
                A.show(SceneAudioMixerDialog.class, this));
        buttonsMenu.setUpdateLabelListener(() -> RootCfg.getShowSceneCfg().getName());
    }

    /**
     * The shown scene or its settings changed: new label, and the scene is rendered again, which
     * also applies its audio settings.
     */
    public void updateScene() {
        buttonsMenu.setUpdateLabelListener();
        Scene scene = mainActivityCommon.getSceneCtrl().getScene();
        if (scene != null) {
            scene.requestRefresh();
        }
    }
}

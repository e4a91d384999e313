/*
 * Builds a layer's panel with an optional settings button and a reset button that clears the focus
 * layer's crop. The settings button exists only when the focus layer's source type has params with
 * a settings dialog class. When that dialog returns, the source for layerCfg's type reapplies
 * settings for this scene and layer. The reset button is shown only while the crop is set and not
 * clear, and it removes itself after use.
 */
package miv.astudio.ui.btnmenu;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.surface.SceneSurfaceView;

/**
 * Control class for source buttons menu
 */
public class SourceButtonsMenuCtrl extends ButtonsMenuCtrl {

    private IconButton iconButtonReset;
    private final SceneCfg sceneCfg;
    private final SceneSurfaceView sceneSurfaceView;
    private final LayerCfg layerCfg;

    public SourceButtonsMenuCtrl(ButtonsMenu buttonsMenu, SceneCfg sceneCfg, SceneSurfaceView sceneSurfaceView, LayerCfg layerCfg) {
        super(buttonsMenu);

        this.sceneCfg = sceneCfg;
        this.sceneSurfaceView = sceneSurfaceView;
        this.layerCfg = layerCfg;

        // Settings
        String sourceType = sceneCfg.getFocusLayer().getType();
        SourceParams sourceParams = Modules.getModule(Sources.class).getParams(sourceType);
        if (sourceParams != null) {
            // Without a dialog class the panel gets no settings button.
            Class clazz = sourceParams.getUiSettingsDialogClass();
            if (clazz != null) {
                buttonsMenu.addButton(new IconButton(R.drawable.ic_settings, A.s(R.string.layer) + " " + A.s(R.string.settings), () -> {
                    // Show dialog and apply settings once it returns
                    A.show(result -> {
                        // The dialog's result is not read, only the fact that it returned, and the
                        // source is looked up again at that moment.
                        SourceI sourceI = Modules.getModule(Sources.class).getSource(layerCfg.getType());
                        // Nothing is applied when no source is found for the layer type.
                        if (sourceI != null) {
                            sourceI.getSourceLayerI(sceneCfg.getId(), layerCfg.getId()).applySetttings();
                        }
                    }, clazz, new Object[]{sceneCfg, layerCfg, sourceParams});
                }));
            }
        }

        addResetButton();
    }

    public LayerCfg getLayer() {
        return layerCfg;
    }

    public void addResetButton() {
        // Adds at most one reset button, only while the controller is working and the focus
        // layer's crop config exists and is not clear.
        if (workFlag && iconButtonReset == null && sceneCfg.getFocusLayer().getCropCfg() != null) {
            if (!sceneCfg.getFocusLayer().getCropCfg().isClear()) {
                // Add reset button
                iconButtonReset = buttonsMenu.addButton(R.drawable.ic_fullscreen, R.string.minimize_layer, () -> {
                    // The crop is dropped while holding the lock returned by Config.apply().
                    synchronized (Config.apply()) {
                        sceneCfg.getFocusLayer().setCropCfg(null);
                    }
                    removeResetButton();
                });
            }
        }
    }

    public void removeResetButton() {
        if (iconButtonReset != null) {
            iconButtonReset.remove();
            // Clearing the field lets addResetButton add a new button later; the scene is then
            // marked for update and the surface refreshed so the change shows.
            iconButtonReset = null;
            sceneCfg.setUpdate();
            sceneSurfaceView.refresh();
        }
    }

    public SceneCfg getSceneCfg() {
        return sceneCfg;
    }

}

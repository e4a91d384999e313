/*
 * Lists the layers of the SceneCfg passed in params and marks the focused one. On a tap it sets
 * that layer as the focus through the scene controller and then closes all dialogs. Each label is
 * the source name, followed by any layer info in brackets.
 */
package miv.astudio.ui.dialogs.scene;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.surface.SceneLayersDraw;

public class SceneActiveLayerDialog extends DialogFragmentEx {

    @Override
    public void build() {
        buildChild(R.string.active_layer);
        SceneCfg sceneCfg = (SceneCfg) getParams().get();

        ChoiceListView choiceListView = addChoiceListView();

        Sources sources = Modules.getModule(Sources.class);

        int index = 0;
        for (LayerCfg layerCfg : sceneCfg.getLayers()) {
            SourceParams sourceParams = sources.getParams(layerCfg.getType());
            if (sourceParams != null) {
                String layerName = sourceParams.getName();
                String info = SceneLayersDraw.getLayerInfo(sources, sceneCfg, layerCfg, null);
                // Empty info leaves the plain name, so no empty brackets appear.
                if (info.length() > 0) {
                    layerName += " (" + info + ")";
                }
                // index counts every layer, including ones without source params that get no row,
                // so layerIndex is the layer's position in getLayers, not the row's. For example,
                // layers [A, unknown, B] give rows A and B with indices 0 and 2.
                final int layerIndex = index;
                choiceListView.add(layerName, index == sceneCfg.getFocusLayerIndex(), () -> {
                    A.getActivityInstance().getMainActivity().getMainActivityCommon().getSceneCtrl().setFocusLayer(layerIndex);
                    dismissAll();
                }).disableSubSign();
            }
            index++;
        }
    }
}

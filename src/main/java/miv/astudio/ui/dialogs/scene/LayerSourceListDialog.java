/*
 * Lists available layer sources by name. On a tap it asks the scene controller to add a new layer
 * of that source's type, or to switch to it when the first param is "switch". In switch mode,
 * sources whose type equals param 1 are removed first. If Sources returns null, no list is added,
 * but the dialog is still built with its title.
 */
package miv.astudio.ui.dialogs.scene;

import java.util.Iterator;
import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class LayerSourceListDialog extends DialogFragmentEx {

    @Override
    public void build() {
        boolean switchScreen = "switch".equals(getParams().getStr());

        LinkedList<SourceParams> sourcesInfo = Modules.getModule(Sources.class).getSourcesInfo();
        if (sourcesInfo != null) {

            if (switchScreen) {
                // Entries are removed from the list itself, and the tap callback indexes that same
                // filtered list, so positions in sourcesNames and sourcesInfo stay aligned.
                Iterator<SourceParams> iter = sourcesInfo.iterator();
                while (iter.hasNext()) {
                    SourceParams sourceParams = iter.next();
                    if (sourceParams.getType().equals(getParams().getStr(1))) {
                        iter.remove();
                    }
                }
            }

            LinkedList<String> sourcesNames = new LinkedList<>();
            for (SourceParams sourceParams : sourcesInfo) {
                sourcesNames.add(sourceParams.getName());
            }

            addChoiceListView(sourcesNames, (position) -> {
                MainActivity mainActivity = getMainActivity();
                if (mainActivity != null) {
                    mainActivity.getMainActivityCommon().getSceneCtrl()
                            .addAndSwitchNewLayer(switchScreen, sourcesInfo.get(position).getType());
                }
                // The dialog is dismissed even when no main activity is available.
                dismiss();
            });
        }

        buildRoot(switchScreen ? R.string.switch_layer_source : R.string.add_layer);
    }
}

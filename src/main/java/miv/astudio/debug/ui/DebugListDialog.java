/*
 * Shows a menu of debug tools and opens the matching dialog for the picked entry: the debug
 * switches, the log text, a pretty-printed JSON dump of the root configuration, or the research
 * dialog.
 */
package miv.astudio.debug.ui;

import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.Modules;
import miv.astudio.common.Json;
import miv.astudio.common.L;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.common.WidthTextViewDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.menumain.research.ResearchDialog;
import miv.astudio.ui.dialogs.menumain.research.SettingsViewDialog;

public class DebugListDialog extends DialogFragmentEx {

    @Override
    public void build() {

        // The string resource ids double as the values the click callback receives and matches
        // below, so an added id with no case does nothing.
        LinkedList<Integer> list = new LinkedList<>();
        list.add(R.string.debug);
        list.add(R.string.settings);
        list.add(R.string.logger);
        list.add(R.string.research);

        addChoiceListView(list, idx -> {
            switch (idx) {
                case R.string.debug: show(DebugDialog.class); break;
                case R.string.logger: show(WidthTextViewDialog.class, L.getLogs()); break;
                case R.string.settings:
                    // The JSON is built when the entry is picked, so it reflects the configuration
                    // at that moment.
                    show(SettingsViewDialog.class, Json.toJsonPretty(Modules.getModule(Config.class).getRootCfg()));
                    break;
                case R.string.research: show(ResearchDialog.class); break;
            }
        });
        buildChild(R.string.debug);
    }
}

/*
 * Lists the video filter groups, sorted by raw name and shown translated. Choosing one opens
 * VideoFilterSelectDialog with the DecorCfg parameter and the untranslated group name. Any result
 * that comes back is passed up as this dialog's own result.
 */
package miv.astudio.ui.dialogs.decor;

import java.util.Collections;
import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

// getParams().get - DecorCfg
public class VideoFilterGroupDialog extends DialogFragmentEx {

    @Override
    public void build() {
        LinkedList<String> list = Modules.getModule(GlBaseContext.class).getVideoFilters().getGroupList();
        // Sorting happens before translation, so the shown order follows the raw names and the
        // index of each entry matches in both lists.
        Collections.sort(list);
        LinkedList<String> list2 = new LinkedList<>();

        for (String item:list){
            list2.add(A.getTranslate().translate(item));
        }

        addChoiceListView(list2, index -> show(VideoFilterSelectDialog.class, getParams().get(), list.get(index)));
        buildChild(R.string.filter_categories);
    }

    @Override
    public void onResult(Class<?> dialogCLass, Object... objects) {
        setResult(objects);
    }
}

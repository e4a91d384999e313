/*
 * Lists the filters of one group, sorted by raw name and shown translated. Choosing one appends a
 * new VideoFilterCfg for that filter to the DecorCfg, marks the shown task's scene for update, and
 * opens the filters list focused on the new entry. It then returns the config as its result and
 * closes itself and its parent.
 */
package miv.astudio.ui.dialogs.decor;

import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.core.decor.DecorCfg;
import miv.astudio.core.decor.filters.VideoFilter;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

// getParams().get - DecorCfg; getParams().getStr(1) - String group
public class VideoFilterSelectDialog extends DialogFragmentEx {

    @Override
    public void build() {

        DecorCfg decorCfg = (DecorCfg) getParams().get();
        ConcurrentHashMap<String, VideoFilter> hashMap =
                Modules.getModule(GlBaseContext.class).getVideoFilters().getVideoFilterByGroup(getParams().getStr(1));

        LinkedList<String[]> list = new LinkedList<>();
        for(VideoFilter filter:hashMap.values()){
            list.add(new String[]{filter.getName(), filter.getId()});
        }
        // Each name is kept paired with its id, so the sorted index of a shown entry leads back to
        // the right filter id.
        Collections.sort(list, (o1, o2) -> o1[0].compareTo(o2[0]));

        LinkedList<String> list2 = new LinkedList<>();
        for (String[] item:list){
            list2.add(A.getTranslate().translate(item[0]));
        }

        addChoiceListView(list2, index -> {
            // The new config starts from only the filter id.
            VideoFilterCfg videoFilterCfg = new VideoFilterCfg(list.get(index)[1]);
            synchronized (Config.apply()) {
                decorCfg.getFilterCfgList().add(videoFilterCfg);
            }
            Modules.getModule(Config.class).getRootCfg().getSceneCfgById(RootCfg.getShowTaskCfg().getSceneId()).setUpdate();
            // Bumps the filters tick so the added filter is picked up.
            decorCfg.updateFiltersTick();
            show(VideoFiltersListDialog.class, decorCfg, videoFilterCfg);
            // VideoFilterGroupDialog passes this result on to its own caller.
            setResult(videoFilterCfg);
            dismiss();
            // The parent is closed as well, so the selection chain does not stay open.
            DialogFragmentEx parent = getParent();
            if(parent !=null) parent.dismiss();
        });
        buildChild(R.string.add_filter);
    }
}

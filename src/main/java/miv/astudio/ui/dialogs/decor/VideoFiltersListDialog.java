/*
 * Shows the filters configured in a DecorCfg as a reorderable list. Each entry opens its
 * parameters dialog and has a remove item, plus an author item when one is known. build clears and
 * redraws everything, so removing an entry or receiving a result rebuilds the list. An optional
 * VideoFilterCfg at index 1 has its settings opened once, on the first build. A VideoFilterCfg
 * returned as a result has its settings opened after the rebuild.
 */
package miv.astudio.ui.dialogs.decor;

import android.view.Gravity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.core.decor.DecorCfg;
import miv.astudio.core.decor.filters.VideoFilter;
import miv.astudio.core.decor.filters.VideoFilterCfg;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

// getParams().get - DecorCfg
public class VideoFiltersListDialog  extends DialogFragmentEx {

    /**
     * Makes sure the index 1 config's settings open only on the first build, not on every rebuild.
     */
    private boolean firstBuildFlag = true;

    @Override
    public void build() {
        // Removes the previous views so that rebuilding does not duplicate them.
        clear();

        DecorCfg decorCfg = (DecorCfg) getParams().get();
        VideoFilterCfg videoFilterCfg = getParams().isExists(1)?(VideoFilterCfg)getParams().get(1):null;
        buildSmallDialog();

        ChoiceListView listView = addChoiceListView();
        ConcurrentHashMap<String, VideoFilter> hashMap = Modules.getModule(GlBaseContext.class).getVideoFilters().getFiltersHash();

        List<VideoFilterCfg> list = decorCfg.getFilterCfgList();
        // The move callback only bumps the filters tick under the config lock; the list passed is
        // the DecorCfg's own list.
        listView.enableMove(i -> {
            synchronized (Config.apply()) {
                decorCfg.updateFiltersTick();
            }
        }, list);

        if(list.isEmpty()){
            addSpace(10);
            addTextView(R.string.no_filters).setGravity(Gravity.CENTER);
        }
        for(VideoFilterCfg vfc:list.toArray(new VideoFilterCfg[0])){
            VideoFilter videoFilter;
            // Configs whose filter id is not among the loaded filters stay in the list but are not
            // shown.
            if(!hashMap.containsKey(vfc.getId())) continue;
            videoFilter = hashMap.get(vfc.getId());

            if(videoFilter==null) continue;
            ChoiceListView.PMenu pMenu = listView.add(A.getTranslate().translate(videoFilter.getName()), () -> {
                // Entries whose filter has no user params do nothing when tapped, and their sub
                // sign is removed.
                if(videoFilter.existsUserSetupParam()){
                    show(VideoFilterParamsDialog.class, vfc, videoFilter.getUniformParamsList());
                }
            }).add(R.string.remove, () -> {
                synchronized (Config.apply()) {
                    list.remove(vfc);
                }
                decorCfg.updateFiltersTick();
                // Rebuilds so that the removed entry disappears.
                build();
            });

            if(!videoFilter.existsUserSetupParam()) pMenu.disableSubSign();
            if(videoFilter.getAuthor()!=null) pMenu.add(R.string.author, () -> show(MessageBoxDialog.class, videoFilter.getAuthor()));

        }

        // disableDismiss keeps the list open while the group picker is shown on top.
        setPositive(R.string.add).setCallback(() -> show(VideoFilterGroupDialog.class, decorCfg)).disableDismiss();

        if(firstBuildFlag) {
            firstBuildFlag = false;
            if (videoFilterCfg != null) {
                showSettings(videoFilterCfg);
            }
        }
    }

    @Override
    public void onResult(Class<?> dialogCLass, Object... objects) {
        build();
        // The rebuild adds any new entry first; then, if the result is a VideoFilterCfg, its
        // settings open.
        showSettings(objects);
    }

    public void showSettings(Object... objects){
        if(objects!=null && objects.length>0 && objects[0] instanceof VideoFilterCfg){
            VideoFilterCfg videoFilterCfg = (VideoFilterCfg)objects[0];
            VideoFilter videoFilter = Modules.getModule(GlBaseContext.class).getVideoFilters().getVideoFilter(videoFilterCfg.getId());
            if(videoFilter!=null && videoFilter.existsUserSetupParam()){
                show(VideoFilterParamsDialog.class, videoFilterCfg, videoFilter.getUniformParamsList());
            }
        }
    }
}

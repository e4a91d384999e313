/*
 * Edits the timestamp decoration of the shown scene. An enable switch and one checkbox per
 * TimestampTypes value work on a duplicate of the stored config, and every change refreshes the
 * save state from whether the duplicate still equals the original. The config comes from the
 * static object parameter or, if that is null, from the shown scene; it is then stored back as
 * that parameter. On the positive button, changes are written under the Config.apply() lock and
 * the scene is marked for update. With no changes, the whole dialog chain closes.
 */
package miv.astudio.ui.dialogs.decor;

import android.widget.LinearLayout;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallBool;
import miv.astudio.core.decor.timestamp.TimestampCfg;
import miv.astudio.core.decor.timestamp.TimestampTypes;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;

// getParams().getStaticObject()- TimestampCfg
public class TimestampDialog extends DialogFragmentEx {

    private TimestampCfg timestampCfg;
    /**
     * Working copy; null means the timestamp is turned off.
     */
    private TimestampCfg timestampCfgEdit;
    /**
     * Options shown by the checkboxes; reused as the working copy when re-enabled.
     */
    private TimestampCfg timestampCfgKeep;

    private LinearLayout linearLayout;

    /**
     * buildSave gets the equality flag, true when there is nothing new to save.
     */
    private void setSaveState(){
        buildSave(Utils.equals(timestampCfgEdit, timestampCfg));
    }

    @Override
    public void build() {

        timestampCfg = (TimestampCfg) getParams().getStaticObject();

        if(timestampCfg==null){
            timestampCfg = RootCfg.getShowSceneCfg().getDecorCfg().getTimestamp();
        }
        // Stores the resolved config back so that later reads of the parameter return this same
        // instance.
        getParams().setStaticObject(timestampCfg);

        if(timestampCfg!=null) {
            timestampCfgEdit = timestampCfg.dup();
        }
        // When there is no timestamp, a fresh config backs the checkboxes, so the first enable
        // starts from its defaults.
        timestampCfgKeep = timestampCfgEdit!=null?timestampCfgEdit:new TimestampCfg();

        addSwitch(R.string.enable, timestampCfgEdit !=null, enabled -> {
            // Re-enabling reuses the config shown by the checkboxes, so earlier option edits are kept.
            timestampCfgEdit = enabled?timestampCfgKeep:null;
            DialogTools.setShow(linearLayout, timestampCfgEdit !=null);
            setSaveState();
        });

        linearLayout = addLinearLayoutV();
        addTextView(A.s(R.string.add_info)+":");
        DialogTools.setShow(linearLayout, timestampCfgEdit !=null);
        for (TimestampTypes type:TimestampTypes.values()){
            // Types whose text id is 0 use the scene name label.
            int txt = type.getTextId()==0?R.string.scene_name:type.getTextId();
            // Options are matched by the string form of the type id.
            addCheckBox(txt, timestampCfgKeep.getOpts().contains(""+type.getId()), new CallBool() {
                @Override
                public void back(boolean result) {
                    if(result){
                        // While enabled, the working copy is the same object as timestampCfgKeep,
                        // so ticks survive switching off and on again.
                        timestampCfgEdit.addType(type.getId());
                    }else{
                        timestampCfgEdit.removeType(type.getId());
                    }
                    setSaveState();
                }
            });
        }

        buildChild(R.string.timestamp);

        getPositive().setCallback(() -> {
            // Utils.equals compares the working copy with the original, which handles the case
            // where either one is null.
            if(!Utils.equals(timestampCfgEdit, timestampCfg)) {
                synchronized (Config.apply()) {
                    // When both exist, the fields are copied into the existing object so its
                    // holders see the change. Otherwise the scene's timestamp is replaced, and it
                    // becomes null when disabled.
                    if(timestampCfg!=null && timestampCfgEdit!=null){
                        timestampCfg.set(timestampCfgEdit);
                    }else {
                        RootCfg.getShowSceneCfg().getDecorCfg().setTimestamp(timestampCfgEdit);
                    }
                }
                RootCfg.getShowSceneCfg().setUpdate();
            }else {
                dismissAll();
            }
        });

    }
}

/*
 * Lists the audio effects available on this device for the stream config that arrives as an
 * AudioEffectDialogI parameter. Volume control gets its own entry, which opens a dedicated dialog
 * with the same parameter. Each plain on/off effect gets a switch. Toggling a switch changes the
 * config under the Config.apply() lock and then calls restartEffects so the change takes effect.
 */
package miv.astudio.ui.dialogs.menumain.audio;

import miv.astudio.R;
import miv.astudio.core.audio.effects.AudioEffectBaseCfg;
import miv.astudio.core.audio.effects.AudioEffectProcess;
import miv.astudio.core.audio.effects.AudioEffectsIds;
import miv.astudio.core.audio.effects.raw.volctrl.AudioEffectVolCtrlDialog;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

//////////////////////////////////////////////////////////////
// AudioEffectDialog
//////////////////////////////////////////////////////////////
public class AudioEffectDialog extends DialogFragmentEx {
    @Override
    public void build() {
        // The caller must pass an AudioEffectDialogI as the parameter, or this cast fails.
        AudioEffectDialogI instance = (AudioEffectDialogI) getParams().get();

        if (AudioEffectProcess.isAvailable(AudioEffectsIds.VC)) {
            addChoiceListView().add(R.string.volume_control, () -> show(AudioEffectVolCtrlDialog.class, instance));
            addSpace(4);
        }

        for (AudioEffectsIds id : AudioEffectsIds.values()) {
            // Only effects whose config class is exactly AudioEffectBaseCfg are listed. Effects
            // that need a richer config class are skipped.
            if (id.getConfigClass() != AudioEffectBaseCfg.class) continue;
            boolean cfg_insert = false;
            if (AudioEffectProcess.isAvailable(id)) {
                AudioEffectBaseCfg cfg = instance.getAudioStreamCfg().getEffect(id);
                if (cfg == null) {
                    // A missing config is created here but not stored yet. Opening the dialog
                    // therefore leaves the stream config untouched until a switch is actually
                    // toggled.
                    cfg = new AudioEffectBaseCfg(id);
                    cfg_insert = true;
                }
                AudioEffectBaseCfg finalCfg = cfg;
                boolean finalCfg_insert = cfg_insert;

                addSwitch(AudioEffectProcess.getEffectName(id), cfg.isEnable(), (b) -> {
                    synchronized (Config.apply()) {
                        if (finalCfg_insert) {
                            instance.getAudioStreamCfg().addEffect(finalCfg);
                        }
                        finalCfg.setEnable(b);
                    }
                    // Runs after the lock is released, so the restart does not hold the config
                    // lock.
                    instance.restartEffects();
                });
            }
        }

        buildChild(R.string.effects);
    }
}

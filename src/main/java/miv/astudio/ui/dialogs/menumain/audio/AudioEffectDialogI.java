/*
 * Lets the effects dialog read a stream config, restart its effects and draw the shared level bar.
 */
package miv.astudio.ui.dialogs.menumain.audio;

import miv.astudio.core.audio.cfg.AudioStreamCfg;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public interface AudioEffectDialogI {
    AudioStreamCfg getAudioStreamCfg();

    void restartEffects();

    void initBarLevelDrawable(DialogFragmentEx parent);
}

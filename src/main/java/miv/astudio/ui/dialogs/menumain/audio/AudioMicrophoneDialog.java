/*
 * Sets the microphone source and opens the effects dialog for the microphone's stream config. It
 * must be opened from AudioDialog, because it casts getParent() to that class and reuses its level
 * meter. Picking a different source stores it under the Config.apply() lock and restarts the
 * microphone module. The Effects entry passes an adapter that exposes the audio config, restarts
 * microphone effects and forwards bar drawing to AudioDialog.
 */
package miv.astudio.ui.dialogs.menumain.audio;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.Modules;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.audio.cfg.AudioStreamCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.microphone.MicrophoneModule;
import miv.astudio.modules.microphone.MicrophoneSources;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

//////////////////////////////////////////////////////////////
// AudioMicrophoneDialog
//////////////////////////////////////////////////////////////
public class AudioMicrophoneDialog extends DialogFragmentEx {
    private AudioDialog audioDialog;
    private MicrophoneModule microphoneModule;
    private AudioCfg cfg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This dialog uses the same level-bar layout as its parent, so onStart can attach the
        // parent's meter to it.
        setLayout(R.layout.audio_level_bar);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void build() {
        audioDialog = (AudioDialog) getParent();
        // If the parent is not found, or the audio config is null, build stops early. onStart then
        // skips the bar as well.
        if (audioDialog == null) return;

        microphoneModule = Modules.getModule(MicrophoneModule.class);
        cfg = Modules.getModule(Config.class).getRootCfg().getAudio();
        if (cfg == null) return;

        List<String> items = new LinkedList<>();
        for (MicrophoneSources s : MicrophoneSources.values()) {
            items.add(s.toString());
        }

        // The spinner lists every MicrophoneSources value in enum order. Position i maps back
        // through values()[i], while getIndexById maps the stored id to the starting position.
        addSpinner(R.string.source,
                MicrophoneSources.getIndexById(
                        cfg.getAudioSource()
                ),
                items, (i) -> {
                    int id = MicrophoneSources.values()[i].getId();
                    // Re-selecting the current source does not restart the microphone.
                    if (id != cfg.getAudioSource()) {
                        synchronized (Config.apply()) {
                            cfg.setAudioSource(id);
                        }
                        microphoneModule.restartModule();
                    }
                }).setGravity(Gravity.CENTER);

        // The adapter closes over cfg, microphoneModule and audioDialog from this build. The
        // effects dialog therefore edits the same AudioCfg that the microphone uses.
        addChoiceListView().add(R.string.effects, () ->
                show(AudioEffectDialog.class, new AudioEffectDialogI() {
                    @Override
                    public AudioStreamCfg getAudioStreamCfg() {
                        return cfg;
                    }

                    @Override
                    public void restartEffects() {
                        microphoneModule.restartEffects();
                    }

                    @Override
                    public void initBarLevelDrawable(DialogFragmentEx parent) {
                        audioDialog.initBarLevelDrawable(parent);
                    }
                })
        );

        buildChild(R.string.microphone);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, because the bar view exists only once the dialog has been created.
        if (audioDialog != null) audioDialog.initBarLevelDrawable(this);
    }

}

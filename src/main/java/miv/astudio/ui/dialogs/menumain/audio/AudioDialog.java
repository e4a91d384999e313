/*
 * Acts as the parent of the audio submenus and owns the shared level meter and the optional
 * playback monitor. build attaches a new AudioLevelMeter to the microphone stream. onStart then
 * connects it to the bar view in the audio_level_bar layout. Child dialogs cast getParent() to
 * this class and call initBarLevelDrawable, so their own bars show the same meter. onDismiss
 * closes the meter and any playback.
 */
package miv.astudio.ui.dialogs.menumain.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.Modules;
import miv.astudio.core.audio.AudioLevelMeter;
import miv.astudio.core.audio.AudioPlayback;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.audio.effects.AudioEffectBaseCfg;
import miv.astudio.core.audio.effects.AudioEffectsIds;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.microphone.MicrophoneModule;
import miv.astudio.ui.custom.AudioBarLevelView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;

//////////////////////////////////////////////////////////////
// AudioDialog
//////////////////////////////////////////////////////////////
public class AudioDialog extends DialogFragmentEx {
    /**
     * Null unless the playback switch is on. The switch closes the old instance before it creates
     * a new one, so at most one exists.
     */
    private AudioPlayback audioPlayback;
    private AudioLevelMeter audioLevelMeter;
    private MicrophoneModule microphoneModule;
    private AudioCfg cfg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout has to be set before super builds the dialog, so that the audioBarLevel view
        // exists by onStart.
        setLayout(R.layout.audio_level_bar);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void build() {
        microphoneModule = Modules.getModule(MicrophoneModule.class);
        cfg = Modules.getModule(Config.class).getRootCfg().getAudio();
        // If the config is missing, build stops before any meter or control is made.
        // audioLevelMeter and cfg then stay null, so getConfig and addConfig must not be called.
        if (cfg == null) return;

        audioLevelMeter = new AudioLevelMeter();
        Modules.getModule(MicrophoneModule.class).attachAudioStream(audioLevelMeter);

        addSwitch(R.string.enable_playback, false, (b) -> {
            if (audioPlayback != null) {
                audioPlayback.close();
                audioPlayback = null;
            }
            if (b) {
                audioPlayback = new AudioPlayback();
            }
        });
        DialogTools.disableTopPadding(addSmallTextView(R.string.recommend_using_headphones));
        // The string resource ids serve both as item labels and as the keys the switch below
        // matches on.
        List<Integer> items = new LinkedList<>();
        items.add(R.string.microphone);
        items.add(R.string.audio_settings);
        items.add(R.string.audio_encoder);

        addChoiceListView(items,
                (i) -> {
                    switch (i) {
                        case R.string.microphone:
                            show(AudioMicrophoneDialog.class);
                            break;
                        case R.string.audio_settings:
                            show(AudioSettingsDialog.class);
                            break;
                        case R.string.audio_encoder:
                            show(AudioEncoderDialog.class);
                            break;
                    }
                });

        // Reset acts on the microphone module only. Whether playback is on stays unchanged.
        setNeutral(R.string.reset).setCallback(() -> microphoneModule.resetModule());

        buildChild(R.string.audio);
    }

    public void initBarLevelDrawable(DialogFragmentEx parent) {
        initBarLevelDrawable(audioLevelMeter, parent);
    }

    /**
     * Each step may be missing, either the dialog, its window or a layout without audioBarLevel.
     * In any of those cases the call quietly does nothing. It works only after the dialog exists,
     * which is why it runs from onStart.
     */
    public static void initBarLevelDrawable(AudioLevelMeter audioLevelMeter, DialogFragmentEx parent) {
        AlertDialog d = (AlertDialog) parent.getDialog();
        if (d != null && audioLevelMeter != null) {
            Window window = d.getWindow();
            if (window != null) {
                View root = window.getDecorView();
                AudioBarLevelView audioBarLevelView =
                        root.findViewById(R.id.audioBarLevel);
                if (audioBarLevelView != null) {
                    audioBarLevelView.init(audioLevelMeter);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initBarLevelDrawable(audioLevelMeter, this);
    }

    public AudioEffectBaseCfg getConfig(AudioEffectsIds id) {
        return cfg.getEffect(id);
    }

    public void addConfig(AudioEffectBaseCfg cfg) {
        this.cfg.addEffect(cfg);
    }

    public MicrophoneModule getAudio() {
        return microphoneModule;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Both resources are closed here, because this dialog created them and the child dialogs
        // only borrow the meter.
        if (audioPlayback != null) {
            audioPlayback.close();
        }
        if (audioLevelMeter != null) {
            audioLevelMeter.close();
        }

        super.onDismiss(dialog);
    }
}

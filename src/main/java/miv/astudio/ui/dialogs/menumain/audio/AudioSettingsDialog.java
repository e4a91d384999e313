/*
 * Edits the channel count and the sample rate of the shared audio config. It must be opened from
 * AudioDialog, whose level meter it shows in its own bar. Each real change is written under the
 * Config.apply() lock, then both the microphone module and the screen source restart to pick it
 * up.
 */
package miv.astudio.ui.dialogs.menumain.audio;

import android.app.Dialog;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.Modules;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.microphone.MicrophoneModule;
import miv.astudio.sources.screen.ScreenSource;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

//////////////////////////////////////////////////////////////
// AudioSettingsDialog
//////////////////////////////////////////////////////////////
public class AudioSettingsDialog extends DialogFragmentEx {
    private AudioDialog audioDialog;
    private MicrophoneModule microphoneModule;
    private AudioCfg cfg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setLayout(R.layout.audio_level_bar);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void build() {
        audioDialog = (AudioDialog) getParent();
        if (audioDialog == null) return;

        microphoneModule = Modules.getModule(MicrophoneModule.class);
        cfg = Modules.getModule(Config.class).getRootCfg().getAudio();
        if (cfg == null) return;

        // The switch is on for 2 channels. Turning it off stores 1 channel.
        addSwitch(R.string.stereo, cfg.getChannelCount() == 2, (b) -> {
            // A restart happens only when the value actually changes, so setting the same value
            // does nothing.
            if ((cfg.getChannelCount() == 2) != b) {
                synchronized (Config.apply()) {
                    cfg.setChannelCount(b ? 2 : 1);
                }
                microphoneModule.restartModule();
                ScreenSource.restart();
            }
        });

        // The supported rates come from a space-separated preference string, for example "44100
        // 48000". With no stored string, the sample-rate control is left out.
        String srs = Pref.getStr(P.MIC, P.SAMPLE_RATES.toString(), null);
        if (srs != null) {
            List<String> items = Arrays.asList(srs.split(" "));
            if (items.size() > 0) {
                // The starting index is the current rate's position in that list. If the current
                // rate is not listed, the index is -1.
                addSpinner(R.string.sample_rate, items.indexOf(Integer.toString(cfg.getSampleRate())), items, (i) -> {
                    int sampleRate = Integer.parseInt(items.get(i));
                    if (sampleRate != cfg.getSampleRate()) {
                        synchronized (Config.apply()) {
                            cfg.setSampleRate(sampleRate);
                        }
                        microphoneModule.restartModule();
                        ScreenSource.restart();
                    }
                });
            }
        }

        buildChild(R.string.audio_settings);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the parent's meter in this dialog's bar. It needs the audioDialog found in build,
        // so it does nothing if build returned early.
        if (audioDialog != null) audioDialog.initBarLevelDrawable(this);
    }

}

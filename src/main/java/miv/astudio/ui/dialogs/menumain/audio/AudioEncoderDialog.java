/*
 * Edits the audio encoder bitrate on a copy of the stored encoder config. Save copies the edits
 * into the live config and restarts the encoder. Each keystroke updates the copy and calls
 * setSaveBtnState. That method refreshes the save button and, when the bitrate is 0 (meaning
 * auto), shows the default bitrate for the current sample rate and channel count.
 */
package miv.astudio.ui.dialogs.menumain.audio;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.Utils;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.encoders.audio.AudioEncoderCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.UITools;

//////////////////////////////////////////////////////////////
// AudioEncoderDialog
//////////////////////////////////////////////////////////////
public class AudioEncoderDialog extends DialogFragmentEx {
    private TextView tvAuto;
    private AudioCfg audioCfg;
    /**
     * audioEncoderCfg is the live config. audioEncoderCfgEdit is a dup that collects edits until
     * Save.
     */
    private AudioEncoderCfg audioEncoderCfg, audioEncoderCfgEdit;

    private void setSaveBtnState() {
        // Passes whether the edit still matches the stored config, so the save button reflects
        // unsaved changes.
        buildSave(audioEncoderCfgEdit.equals(audioEncoderCfg));

        if (audioEncoderCfgEdit.getBitrate() == 0) {
            // The sample rate is shown by integer division. For example, 44100 becomes "44kHz",
            // and a channel count of 2 shows "stereo".
            tvAuto.setText(A.s(R.string.auto_bitrate).toLowerCase() + ": " +
                    Utils.getBandwidthStr(audioEncoderCfgEdit.getDefBitrate(audioCfg.getChannelCount(), audioCfg.getSampleRate())) +
                    " " + A.s(R.string._for) + ": " + (audioCfg.getSampleRate() / 1000) + "kHz " +
                    A.s(audioCfg.getChannelCount() == 2 ? R.string.stereo : R.string.mono).toLowerCase()
            );
        } else tvAuto.setText("");
    }

    @Override
    public void build() {
        audioCfg = Modules.getModule(Config.class).getRootCfg().getAudio();
        audioEncoderCfg = audioCfg.getAudioEncoderCfg();
        audioEncoderCfgEdit = audioEncoderCfg.dup();


        EditText bit = addEditText(R.string.bitrate_kbps,
                audioEncoderCfg.getBitrate() == 0 ? "" : "" + audioEncoderCfg.getBitrate() / 1024);
        bit.setInputType(InputType.TYPE_CLASS_NUMBER);
        bit.setHint(A.s(R.string.auto).toLowerCase());

        UITools.setTextChangedListener(getDialogName() + " " + "bit", bit, (s) -> {
            // An empty field means 0, which is auto. For example, typing 96 stores 98304.
            int kbps = s.length() > 0 ? Integer.parseInt(s) : 0;
            // Values above Integer.MAX_VALUE / 1024 (2097151 kbps) would overflow when multiplied,
            // so they are ignored and the previous edit stays.
            if (kbps > Integer.MAX_VALUE / 1024) return;
            audioEncoderCfgEdit.setBitrate(kbps * 1024);
            setSaveBtnState();
        });

        tvAuto = addSmallTextView("");
        tvAuto.setGravity(Gravity.END);
        DialogTools.setTop0Padding(tvAuto);
        buildChild(R.string.audio_encoder);
        setPositive(R.string.save).setCallback(() -> {
            if (!audioEncoderCfgEdit.equals(audioEncoderCfg)) {
                synchronized (Config.apply()) {
                    // Copies the values into the existing config object rather than replacing it,
                    // so other holders of audioEncoderCfg see the change.
                    audioEncoderCfg.set(audioEncoderCfgEdit);
                }
                Modules.getModule(Core.class).getTasksManager().restartEncoder(audioEncoderCfg.getMimeType());
            } else dismissAll();
        });
        // Called only after tvAuto exists, because setSaveBtnState writes to it.
        setSaveBtnState();
    }
}

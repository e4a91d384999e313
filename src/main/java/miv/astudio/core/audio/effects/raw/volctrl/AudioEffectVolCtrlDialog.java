/*
 * Settings dialog for the volume-control effect of an audio stream. build takes the dialog
 * interface from its params, finds the VC config in the stream's effect list or adds a new one
 * there, and wires an enable switch, a volume seek bar and two flag switches to it. Every control
 * writes the config while holding the object returned by Config.apply() as a lock, then calls
 * restartEffects so the running effects pick up the change.
 */
package miv.astudio.core.audio.effects.raw.volctrl;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import miv.astudio.R;
import miv.astudio.core.audio.cfg.AudioStreamCfg;
import miv.astudio.core.audio.effects.AudioEffectsIds;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.menumain.audio.AudioEffectDialogI;

public class AudioEffectVolCtrlDialog extends DialogFragmentEx {
  private LinearLayout linearLayout;
  private AudioEffectDialogI audioEffectDialogI;
  private AudioEffectVolCtrlCfg cfg;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    setLayout(R.layout.audio_level_bar);

    return super.onCreateDialog(savedInstanceState);
  }

  @Override
  public void build() {
    audioEffectDialogI = (AudioEffectDialogI) getParams().get();
    AudioStreamCfg audioStreamCfg = audioEffectDialogI.getAudioStreamCfg();
    cfg = (AudioEffectVolCtrlCfg) audioStreamCfg.getEffect(AudioEffectsIds.VC);
    // Adding the new config to the stream's list makes later edits reach the stream rather than a
    // detached object.
    if (cfg == null)
      audioStreamCfg.addEffect(cfg = new AudioEffectVolCtrlCfg());

    addSwitch(R.string.enable, cfg.isEnable(), isChecked -> {
      linearLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      synchronized (Config.apply()) {
        cfg.setEnable(isChecked);
      }
      audioEffectDialogI.restartEffects();
    });

    linearLayout = addLinearLayoutV();

    if (!cfg.isEnable())
      linearLayout.setVisibility(View.GONE);

    addTextView(R.string.sensitivity);
    // seek bar works on a squared scale: progress = (volume + 99)^2
    addSeekBar((int) Math.pow(cfg.getVolume() + 99, 2), 199 * 199, progress -> {
      // Progress from 0 to 39601 maps back through the square root to volume -99 to 100; e.g.
      // progress 9801 gives 99, which is volume 0.
      int p = (int) Math.sqrt(progress);
      synchronized (Config.apply()) {
        cfg.setVolume(p - 99);
      }
      audioEffectDialogI.restartEffects();
    });

    addSwitch(R.string.auto_control, cfg.isAuto(), isChecked -> {
      synchronized (Config.apply()) {
        cfg.setAuto(isChecked);
      }
      audioEffectDialogI.restartEffects();
    });

    addSwitch(R.string.multiply_100, cfg.isX100(), isChecked -> {
      synchronized (Config.apply()) {
        cfg.setX50(isChecked);
      }
      audioEffectDialogI.restartEffects();
    });
    addSmallTextView(R.string.x100_hint);

    buildChild(R.string.volume_control);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The interface is set only by build, so the level bar is set up only after build has run.
    if (audioEffectDialogI != null)
      audioEffectDialogI.initBarLevelDrawable(this);
  }
}

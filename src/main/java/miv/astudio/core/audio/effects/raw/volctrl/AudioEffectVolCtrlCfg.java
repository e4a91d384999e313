/*
 * Settings for the volume-control effect: a signed volume, an auto-control flag and the x100 flag,
 * all starting at zero or false, with the inherited enable flag off. setX50 writes the x100 flag.
 */
package miv.astudio.core.audio.effects.raw.volctrl;

import miv.astudio.common.Dupable;
import miv.astudio.core.audio.effects.AudioEffectBaseCfg;
import miv.astudio.core.audio.effects.AudioEffectsIds;

public class AudioEffectVolCtrlCfg extends AudioEffectBaseCfg implements Dupable<AudioEffectBaseCfg> {

  private int volume;
  private boolean auto;
  private boolean x100;

  public AudioEffectVolCtrlCfg() {
    super(AudioEffectsIds.VC);
  }

  public int getVolume() {
    return volume;
  }

  public void setVolume(int volume) {
    this.volume = volume;
  }

  public boolean isAuto() {
    return auto;
  }

  public void setAuto(boolean auto) {
    this.auto = auto;
  }

  public boolean isX100() {
    return x100;
  }

  public void setX50(boolean x100) {
    this.x100 = x100;
  }

  @Override
  public String toString() {
    return volume + " " + auto + " " + x100;
  }

  @Override
  public AudioEffectBaseCfg dup() {
    // Returns a new instance of this subclass with enable, volume, auto and x100 copied, so the VC
    // config keeps its type when a stream config is duplicated.
    AudioEffectVolCtrlCfg r = new AudioEffectVolCtrlCfg();
    r.setEnable(isEnable());
    r.setVolume(getVolume());
    r.setAuto(isAuto());
    r.setX50(isX100());
    return r;
  }
}

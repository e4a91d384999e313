/*
 * Base effect configuration: an enable flag, off by default, plus the effect id, which is stored
 * as the enum constant's name and turned back into the constant by valueOf on every read. dup
 * copies both the id and the flag.
 */
package miv.astudio.core.audio.effects;

import miv.astudio.common.Dupable;

public class AudioEffectBaseCfg implements Dupable<AudioEffectBaseCfg> {

  private boolean enable = false;

  private final String id;

  /**
   * constructor
   */
  public AudioEffectBaseCfg(AudioEffectsIds audioEffectsIds) {
    this.id = audioEffectsIds.toString();
  }

  public AudioEffectsIds getAudioEffectsId() {
    return AudioEffectsIds.valueOf(this.id);
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }


  @Override
  public AudioEffectBaseCfg dup() {
    AudioEffectBaseCfg r = new AudioEffectBaseCfg(getAudioEffectsId());
    r.enable = this.enable;
    return r;
  }
}

/*
 * Effect ids, each tied to the config class that holds its settings: VC uses the volume-control
 * config, the others use the plain base config.
 */
package miv.astudio.core.audio.effects;

import miv.astudio.core.audio.effects.raw.volctrl.AudioEffectVolCtrlCfg;

public enum AudioEffectsIds {
  AGC(AudioEffectBaseCfg.class),
  AEC(AudioEffectBaseCfg.class),
  NS(AudioEffectBaseCfg.class),

  VC(AudioEffectVolCtrlCfg.class);

  private final Class<?> configClass;

  AudioEffectsIds(Class<?> configClass) {
    this.configClass = configClass;
  }

  public Class<?> getConfigClass() {
    return configClass;
  }
}

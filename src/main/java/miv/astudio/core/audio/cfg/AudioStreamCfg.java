/*
 * Stream description made of a sample rate, a channel count and an ordered list of effect configs,
 * each wrapped in a Clazz holder. Effects are keyed by their AudioEffectsIds value, and addEffect
 * checks that key first, so at most one config per id gets in through it. getEffects returns the
 * list itself rather than a copy, so edits made through it are seen by every holder of this
 * object.
 */
package miv.astudio.core.audio.cfg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.common.Clazz;
import miv.astudio.core.audio.effects.AudioEffectBaseCfg;
import miv.astudio.core.audio.effects.AudioEffectsIds;

public class AudioStreamCfg {
  /**
   * Wrapped with Collections.synchronizedList so individual add and read calls on the list are
   * serialized.
   */
  private final List<Clazz<AudioEffectBaseCfg>> effects = Collections.synchronizedList(new LinkedList<>());

  private int sampleRate;
  private int channelCount;

  /**
   * constructor
   *
   * @param sampleRate   sampleRate
   * @param channelCount channel
   */
  public AudioStreamCfg(int sampleRate, int channelCount) {
    this.sampleRate = sampleRate;
    this.channelCount = channelCount;

  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getChannelCount() {
    return channelCount;
  }

  public void setChannelCount(int channelCount) {
    this.channelCount = channelCount;
  }


  /**
   * add audio effect
   *
   * @param config audio config
   */
  public void addEffect(AudioEffectBaseCfg config) {
    // A config whose id is already present is ignored, so the first one added for an id stays in
    // effect.
    if (getEffect(config.getAudioEffectsId()) == null)
      effects.add(new Clazz<>(config));
  }

  /**
   * get config by id
   *
   * @param effectsIds effectsIds
   * @return config or null
   */
  public AudioEffectBaseCfg getEffect(AudioEffectsIds effectsIds) {
    // Linear scan comparing enum ids by identity; it returns the first match, or null when the id
    // is absent or the list is empty.
    for (Clazz<AudioEffectBaseCfg> clazz : effects) {
      AudioEffectBaseCfg config = clazz.get();
      if (config.getAudioEffectsId() == effectsIds)
        return config;
    }
    return null;
  }

  /**
   * get effects
   *
   * @return effects
   */
  public List<Clazz<AudioEffectBaseCfg>> getEffects() {
    return effects;
  }

  /**
   * duplicate
   *
   * @return duplicate obj
   */
  public AudioStreamCfg dup() {
    AudioStreamCfg r = new AudioStreamCfg(sampleRate, channelCount);
    return r;
  }

  /**
   * Copies rate and channel count into the target and appends a dup of each effect wrapper after
   * whatever effects the target already holds.
   */
  public void dup(AudioStreamCfg audioStreamCfg) {
    audioStreamCfg.sampleRate = sampleRate;
    audioStreamCfg.channelCount = channelCount;

    for (Clazz<AudioEffectBaseCfg> e : effects)
      audioStreamCfg.effects.add(e.dup());
  }

  /**
   * compare
   *
   * @param o AudioStreamCfg
   * @return true - equal
   */
  public boolean equalsChannelAndRate(AudioStreamCfg o) {
    // A null argument gives false, and the effect lists play no part in the comparison.
    return o != null && o.channelCount == channelCount && o.sampleRate == sampleRate;
  }

  @Override
  public String toString() {
    return "channelCount: " + channelCount + ", sampleRate: " + sampleRate + ", effects: " + effects.size();
  }
}

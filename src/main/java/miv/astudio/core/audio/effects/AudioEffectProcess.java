/*
 * Applies a list of effect configs to one audio session. rebuild walks that list and makes the
 * live state match it: platform effects (gain control, echo canceller, noise suppressor) are
 * created on the session and enabled, or released, while the VC entry becomes an in-process sample
 * processor that process() runs on each data block. Platform effects are kept in a map by id; the
 * volume processor lives in a volatile field that process reads once per call. rebuild has to be
 * called again after configs change, and close releases both kinds.
 */
package miv.astudio.core.audio.effects;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import miv.astudio.R;
import miv.astudio.common.Clazz;
import miv.astudio.common.L;
import miv.astudio.core.audio.effects.raw.volctrl.AudioEffectVolCtrl;
import miv.astudio.core.audio.effects.raw.volctrl.AudioEffectVolCtrlCfg;
import miv.astudio.core.streams.data.Data;

public class AudioEffectProcess {
  private static final String TAG = "AudioEffectProcess";

  /**
   * Platform effects currently alive, at most one per id; create adds entries and rebuild removes
   * each one right after releasing it.
   */
  private final HashMap<AudioEffectsIds, AudioEffect> androidEffectsHash = new HashMap<>();

  private int audioSessionId;
  private volatile AudioEffectRawDataI audioEffectRawDataI;
  private final List<Clazz<AudioEffectBaseCfg>> effects;

  /**
   * constructor
   *
   * @param effects        effects
   * @param audioSessionId audioSessionId
   */
  public AudioEffectProcess(List<Clazz<AudioEffectBaseCfg>> effects, int audioSessionId) {
    this.effects = effects;
    this.audioSessionId = audioSessionId;

    rebuild();
  }

  /**
   * must call this method if you change effects
   */
  public void rebuild() {
    for (Clazz<AudioEffectBaseCfg> audioEffectBaseCfgClazz : effects) {
      AudioEffectBaseCfg audioEffectBaseCfg = audioEffectBaseCfgClazz.get();
      AudioEffectsIds key = audioEffectBaseCfg.getAudioEffectsId();
      // Ids the device does not support are skipped entirely, so their configs neither create nor
      // release anything.
      if (!isAvailable(key))
        continue;
      if (key == AudioEffectsIds.VC) {
        if (audioEffectBaseCfg.isEnable()) {
          // An enabled VC config creates the processor on first use; after that only updateParams
          // runs, so the same instance re-reads volume, auto and x100 from its config.
          if (audioEffectRawDataI == null)
            audioEffectRawDataI = new AudioEffectVolCtrl((AudioEffectVolCtrlCfg) audioEffectBaseCfg);
          else
            audioEffectRawDataI.updateParams();
        } else {
          if (audioEffectRawDataI != null) {
            audioEffectRawDataI.close();
            audioEffectRawDataI = null;
          }
        }

        continue;
      }

      // Enabled and missing creates the platform effect; disabled and present releases it and
      // drops the map entry; other combinations change nothing.
      boolean h = androidEffectsHash.containsKey(key);
      if (audioEffectBaseCfg.isEnable()) {
        if (!h)
          create(key);
      } else if (h) {
        realise(key, androidEffectsHash.get(key));
        androidEffectsHash.remove(key);
      }
    }
  }

  /**
   * process data
   * must call rebuild()
   *
   * @param data   data
   * @return processed data or data
   */
  public Data process(Data data) {
    // Reading the volatile field into a local makes the null check and the call use the same
    // instance even if rebuild or close replaces the field meanwhile.
    AudioEffectRawDataI audioEffectRawDataI = this.audioEffectRawDataI;
    return audioEffectRawDataI != null ? audioEffectRawDataI.process(data) : data;
  }

  /**
   * test if audio effect is available
   *
   * @param key AudioEffectsIds
   * @return true - available
   */
  public static boolean isAvailable(AudioEffectsIds key) {
    // Any exception from a platform availability check is logged and reported as unavailable; VC
    // runs in-process and is always available.
    try {
      switch (key) {
        case AGC:
          return AutomaticGainControl.isAvailable();
        case AEC:
          return AcousticEchoCanceler.isAvailable();
        case NS:
          return NoiseSuppressor.isAvailable();
        case VC:
          return true;
        default:
          return false;
      }
    } catch (Exception e) {
      L.e(TAG, "isAvailable " + key, e);
      return false;
    }
  }

  /**
   * return audio effect name
   *
   * @param key effect id
   * @return string res id
   */
  public static int getEffectName(AudioEffectsIds key) {
    // VC and any id without its own string fall through to R.string.unknown.
    switch (key) {
      case AGC:
        return R.string.automatic_gain_control;
      case AEC:
        return R.string.acoustic_echo_canceler;
      case NS:
        return R.string.noise_suppressor;
      default:
        return R.string.unknown;
    }
  }

  /**
   * create audio effect
   *
   * @param key effect id
   * @return true - success
   */
  public boolean create(AudioEffectsIds key) {
    // Only AGC, AEC and NS are created here and other ids return false; a non-null effect is
    // enabled and stored under its key, and an exception is logged and returns false.
    try {
      AudioEffect effect = null;
      switch (key) {
        case AGC:
          effect = AutomaticGainControl.create(audioSessionId);
          break;
        case AEC:
          effect = AcousticEchoCanceler.create(audioSessionId);
          break;
        case NS:
          effect = NoiseSuppressor.create(audioSessionId);
          break;
        default:
          return false;
      }
      if (effect != null) {
        effect.setEnabled(true);
        androidEffectsHash.put(key, effect);
      }

      return true;
    } catch (Exception e) {
      L.e(TAG, "create " + key, e);
      return false;
    }
  }


  /**
   * Releases the effect for AGC, AEC or NS and ignores other ids; failures are logged, not thrown.
   */
  public void realise(AudioEffectsIds key, AudioEffect effect) {
    try {
      switch (key) {
        case AGC:
        case AEC:
        case NS:
          effect.release();
          break;
        default:
          break;
      }
    } catch (Exception e) {
      L.e(TAG, "realise " + key, e);
    }
  }

  public void closeAudioSession() {
    // Removing through the iterator avoids a ConcurrentModificationException while every stored
    // platform effect is released.
    for (Iterator<AudioEffectsIds> iterator = androidEffectsHash.keySet().iterator(); iterator.hasNext(); ) {
      AudioEffectsIds h = iterator.next();
      realise(h, androidEffectsHash.get(h));
      iterator.remove();
    }

    // The session id becomes -1, while the volume processor keeps running until close.
    audioSessionId = -1;
  }

  /**
   * close audio effects
   */
  public void close() {
    // Platform effects are released first, then the volume processor is closed and cleared; an
    // exception is logged and skips the remaining steps.
    try {
      closeAudioSession();

      if (audioEffectRawDataI != null) {
        audioEffectRawDataI.close();
        audioEffectRawDataI = null;
      }
    } catch (Exception e) {
      L.e(TAG, "close", e);
    }
  }

}

/*
 * Scales 16-bit samples by a gain k derived from the VC config, and with auto control adjusts k
 * block by block so that peaks stay between a quarter of full scale and clipping. updateParams
 * sets k from volume and the x100 flag; process measures each block, nudges k, and hands the
 * multiplication to AudioVolumeArrayMod, which fills a new array.
 */
package miv.astudio.core.audio.effects.raw.volctrl;

import miv.astudio.core.audio.effects.AudioEffectRawDataI;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataShortArray;

/**
 * Volume amplifier or attenuator
 */
public class AudioEffectVolCtrl implements AudioEffectRawDataI {
  private static final int MAX_AUTO_LIMIT = Short.MAX_VALUE / 4;
  private static final int MIN_AUTO_LIMIT = Short.MAX_VALUE / 4;
  private static final int MAX_LEVEL_MULT = 10;

  private float k;
  private int volume;

  private boolean x100Flag;
  private boolean autoVolumeFlag = true;
  private long minStartTick = 0;

  private final AudioVolumeArrayMod audioVolumeArrayMod = new AudioVolumeArrayMod();
  private final AudioEffectVolCtrlCfg cfg;

  /**
   * constructor
   *
   * @param cfg cfg
   */
  public AudioEffectVolCtrl(AudioEffectVolCtrlCfg cfg) {
    this.cfg = cfg;

    updateParams();

    // With auto control, a starting gain above 10 is divided by 100 with x100 or by 10 without,
    // e.g. volume 50 with x100 gives k 500 and then 5, and the auto loop raises it from there.
    if (autoVolumeFlag && k > MAX_LEVEL_MULT)
      k /= x100Flag ? 100.f : MAX_LEVEL_MULT;
  }

  /**
   * return maximum level
   *
   * @return maximum
   */
  private int getMax() {
    return x100Flag ? 100 * MAX_LEVEL_MULT : MAX_LEVEL_MULT;
  }

  /**
   * return maximum level
   *
   * @return maximum
   */
  private int getLimitMax() {
    // With auto control and volume above 1 the ceiling equals the gain updateParams computes, e.g.
    // volume 50 without x100 gives 5; otherwise it is the full 10, or 1000 with x100.
    if (autoVolumeFlag && volume > 1) {
      return (int) (volume * (double) getMax() / 100.0);
    } else
      return getMax();
  }

  /**
   * process data
   *
   * @param data data
   * @return processed data or data
   */
  @Override
  public Data process(Data data) {
    if (!(data instanceof DataShortArray))
      return data;

    short[] source = ((DataShortArray) data).getShortData();

    final int length = source.length;
    if (autoVolumeFlag) {
      int max = 0;
      int min = Short.MAX_VALUE;

      int t;
      for (int i = 0; i < length; i++) {
        t = Math.abs((int) (source[i] * k));
        if (t > max)
          max = t;
        if (t < min)
          min = t;
      }

      // Peaks above the quarter-scale limit lower k: past clipping k is scaled so the peak lands
      // at full scale (k 4 with peak 40000 gives about 3.28), otherwise k drops by 5%.
      if (max > MAX_AUTO_LIMIT) {
        if (max > Short.MAX_VALUE)
          k = k * Short.MAX_VALUE / max;
        else
          k -= (k / 20.0f);
        if (k < 0.0f)
          k = 0.0f;

        minStartTick = 0;
      } else if (min < MIN_AUTO_LIMIT) {
        // A block whose smallest scaled magnitude is below the limit starts a timer; once 100 ms
        // have passed since it started, k rises by 5% up to getLimitMax and the timer clears. A
        // loud block, or one with no quiet sample, also clears it.
        if (minStartTick == 0)
          minStartTick = System.nanoTime();
        else if (System.nanoTime() - minStartTick > 100 * 1000000) {
          minStartTick = 0;
          if (k < getLimitMax()) {
            k += (k / 20.0f);
            if (k > getLimitMax())
              k = getLimitMax();
          }
        }
      } else
        minStartTick = 0;
    }

    // A gain whose 8.8 fixed-point value is exactly 256 (k from 1 up to just under 1+1/256)
    // returns the same block untouched.
    if ((int) (256.0f * k) == 256)
      return data;

    short[] audio = new short[length];

    audioVolumeArrayMod.process(source, audio, length, k);

    return new DataShortArray(audio, data.getTimeStampMus());
  }

  @Override
  public void updateParams() {
    x100Flag = cfg.isX100();
    autoVolumeFlag = cfg.isAuto();
    volume = cfg.getVolume();

    // Negative volume attenuates linearly (-50 gives k 0.5, -100 gives 0), zero means unity, and a
    // positive volume is that percentage of getMax (30 gives 3, or 300 with x100).
    if (volume < 1) {
      if (volume < 0)
        k = 1 - (-volume / 100.0f);
      else
        k = 1;
    } else
      k = (float) (volume * (double) getMax() / 100.0);
  }

  @Override
  public void close() {
  }

}

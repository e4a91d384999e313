/*
 * Multiplies the first len samples by k in 8.8 fixed point, rounding toward zero for both signs
 * and clamping to the short range; e.g. k 1.5 turns 1000 into 1500.
 */
package miv.astudio.core.audio.effects.raw.volctrl;

/**
 * Audio magnification, decline
 */
public class AudioVolumeArrayMod {
  public void process(short[] o, short[] t, int len, float k) {
    int koef = (int) (256.0f * k);
    long v;
    for (int i = 0; i < len; i++) {
      v = (long) o[i] * koef;

      if (v > 0)
        v = v >> 8;
      else
        v = -(-v >> 8);

      if (v > Short.MAX_VALUE)
        t[i] = Short.MAX_VALUE;
      else if (v < Short.MIN_VALUE)
        t[i] = Short.MIN_VALUE;
      else
        t[i] = (short) v;
    }
  }
}

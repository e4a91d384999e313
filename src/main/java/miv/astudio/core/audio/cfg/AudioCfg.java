/*
 * Audio capture configuration that adds a recording source (microphone by default) and an encoder
 * configuration (AAC by default) to the sample rate, channel count and effect list kept by the
 * base stream config. The bitrate and interval helpers are computed from the current rate and
 * channel count on each call, so they follow any later setter calls.
 */
package miv.astudio.core.audio.cfg;

import android.media.MediaFormat;
import android.media.MediaRecorder;

import miv.astudio.common.Dupable;
import miv.astudio.core.audio.AudioTools;
import miv.astudio.core.encoders.audio.AudioEncoderCfg;

public class AudioCfg extends AudioStreamCfg implements Dupable<AudioCfg> {

  private int audioSource = MediaRecorder.AudioSource.MIC;

  private AudioEncoderCfg audioEncoderCfg = new AudioEncoderCfg(MediaFormat.MIMETYPE_AUDIO_AAC);

  /**
   * constructor
   *
   * @param rate    rate
   * @param channel channel
   */
  public AudioCfg(int rate, int channel) {
    super(rate, channel);

  }

  public AudioEncoderCfg getAudioEncoderCfg() {
    return audioEncoderCfg;
  }

  public int getEncoderBitrate() {
    return audioEncoderCfg.getDefBitrate(getChannelCount(), getSampleRate());
  }

  public int getAudioSource() {
    return audioSource;
  }

  public void setAudioSource(int audioSource) {
    this.audioSource = audioSource;
  }

  @Override
  public AudioCfg dup() {
    // The copy gets its own dup of the encoder config rather than sharing the reference;
    // super.dup(r) then writes rate and channels again and appends dups of every effect.
    AudioCfg r = new AudioCfg(getSampleRate(), getChannelCount());
    r.audioSource = audioSource;
    r.audioEncoderCfg = audioEncoderCfg.dup();

    super.dup(r);

    return r;
  }

  /**
   * calc interval ms
   *
   * @param size data size
   * @return interval ms
   */
  public int calcBytesDataIntervalMs(int size) {
    return AudioTools.calcBytesDataIntervalMs(size, getSampleRate(), getChannelCount());
  }

}

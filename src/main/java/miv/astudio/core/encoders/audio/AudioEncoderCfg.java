/*
 * Adds an encoder bitrate on top of the shared stream settings, with copy, duplicate and
 * comparison support; a bitrate of zero means unset.
 */
package miv.astudio.core.encoders.audio;

import miv.astudio.common.Dupable;
import miv.astudio.core.streams.misc.StreamCfg;

public class AudioEncoderCfg extends StreamCfg implements Dupable<AudioEncoderCfg> {

    private int bitrate;

    public AudioEncoderCfg(String mimeType) {
        super(mimeType);
    }

    public int getBitrate() {
        return bitrate;
    }

    // 未设置比特率时按采样率和声道数估算
    public int getDefBitrate(int sampleRate, int channelCount) {
        if (bitrate == 0) {
            // For example, 44100 Hz stereo gives 44100 × 2 × 3.5 = 308,700.
            return (int) (sampleRate * channelCount * 3.5);
        } else {
            return bitrate;
        }
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void set(AudioEncoderCfg cfg) {
        bitrate = cfg.bitrate;
        super.set(cfg);
    }

    @Override
    public AudioEncoderCfg dup() {
        AudioEncoderCfg d = new AudioEncoderCfg(getMimeType());
        d.set(this);
        return d;
    }

    /**
     * This overloads rather than overrides equals(Object), so it is reached only when the
     * argument's static type is AudioEncoderCfg.
     */
    public boolean equals(AudioEncoderCfg cfg) {
        return super.equals(cfg) && bitrate == cfg.getBitrate();
    }
}

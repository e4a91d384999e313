package miv.astudio.core.encoders;

/**
 * Knobs shared between an encoder and the output that consumes it. Both values are percentages of
 * the configured bitrate and framerate, 1..100, default 100. Written by the output thread and read
 * by the encoder thread.
 */
public class EncoderControls {
    private volatile int bitrate = 100;
    private volatile int framerate = 100;

    public EncoderControls() {
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int percent) {
        bitrate = percent;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setFramerate(int percent) {
        framerate = percent;
    }

    public void reset() {
        bitrate = 100;
        framerate = 100;
    }

    public boolean isReset() {
        return bitrate == 100 && framerate == 100;
    }
}

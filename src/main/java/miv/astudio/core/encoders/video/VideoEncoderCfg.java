/*
 * Holds the settings for one video encoder: codec name, resolution, bitrate, frame rate, key-frame
 * interval in seconds and a profile index, on top of the MIME type kept by StreamCfg. dup builds a
 * new instance and copies every field through set. VideoEncoder uses this so each running encoder
 * works from its own snapshot.
 */
package miv.astudio.core.encoders.video;

import miv.astudio.common.Dupable;
import miv.astudio.common.Utils;
import miv.astudio.core.streams.misc.StreamCfg;

public class VideoEncoderCfg extends StreamCfg implements Dupable<VideoEncoderCfg> {
    /**
     * Null means no encoder is named, and configureCodec picks one by MIME type.
     */
    private String name = null;
    private int width = 1280;
    private int height = 720;
    /**
     * Zero means the bitrate is derived from resolution and fps in getDefBitrate.
     */
    private int bitrate = 0;
    private double fps = 24;
    private double keyInterval = 1.0;
    /**
     * Zero selects no profile. A value n greater than 0 selects entry n-1 of the codec's
     * profileLevels in configureCodec.
     */
    private int profileLevel = 0;

    public VideoEncoderCfg(String mimeType) {
        super(mimeType);
    }

    public String getEncoderName() {
        return name;
    }

    public void setProfileIndex(int profileLevel) {
        this.profileLevel = profileLevel;
    }

    public int getProfileIndex() {
        return profileLevel;
    }

    public void setEncoderName(String name) {
        this.name = name;
    }

    /**
     * The fallback uses integer division before scaling by fps. For example, 1280×720/10 = 92160,
     * and 92160 × 24 = 2211840 bits per second.
     */
    public int getDefBitrate() {
        if (bitrate != 0)
            return bitrate;
        return (int)(width * height / 10 * fps);
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getWidth() {
        return width;
    }

    public String getResolution() {
        // This uses the multiplication sign, while toString uses a plain x.
        return width + "×" + height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getFps() {
        return fps;
    }

    public void setFps(double fps) {
        this.fps = fps;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getKeyFrameInterval() {
        return keyInterval;
    }

    public void setKeyFrameInterval(double keyInterval) {
        this.keyInterval = keyInterval;
    }

    /**
     * Copies every field of this class and then lets StreamCfg copy its own fields, which is how
     * dup produces a full copy.
     */
    public void set(VideoEncoderCfg o) {
        this.width = o.getWidth();
        this.height = o.getHeight();
        this.bitrate = o.getBitrate();
        this.fps = o.getFps();
        this.keyInterval = o.getKeyFrameInterval();
        this.name = o.getEncoderName();
        this.profileLevel = o.getProfileIndex();
        super.set(o);
    }

    @Override
    public VideoEncoderCfg dup() {
        VideoEncoderCfg v = new VideoEncoderCfg(getMimeType());
        v.set(this);
        return v;
    }

    /**
     * The parameter is typed as VideoEncoderCfg, so this method is used only when the argument's
     * static type is VideoEncoderCfg. fps and the key interval are compared as exact doubles.
     */
    public boolean equals(VideoEncoderCfg o) {
        return super.equals(o) && width == o.getWidth() &&
                height == o.getHeight() && bitrate == o.getBitrate() &&
                fps == o.getFps() && keyInterval == o.getKeyFrameInterval() &&
                Utils.equals(name, o.getEncoderName()) && profileLevel == o.getProfileIndex();
    }

    @Override
    public String toString() {
        return getMimeType() + " " + width + "x" + height + " " + fps + " " + bitrate + " " + keyInterval;
    }
}

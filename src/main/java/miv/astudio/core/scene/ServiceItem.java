/*
 * Holds the format of one video feed (width, height, frame rate and a screen flag) together with
 * the sink that receives its frames.
 */
package miv.astudio.core.scene;

import miv.astudio.modules.sources.frame.VideoFrameSink;

public class ServiceItem {
    public int width;
    public int height;
    public double fps;
    public boolean screenFlag;
    public VideoFrameSink videoFrameSink;

    public ServiceItem(int width, int height, double fps, boolean screenFlag, VideoFrameSink videoFrameSink) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.screenFlag = screenFlag;
        this.videoFrameSink = videoFrameSink;
    }

    @Override
    public String toString() {
        // Prints the format as, for example, "1280x720 30.0 false"; the sink is left out of the
        // text.
        StringBuilder sb = new StringBuilder();
        sb.append(width);
        sb.append("x");
        sb.append(height);
        sb.append(" ");
        sb.append(fps);
        sb.append(" ");
        sb.append(screenFlag);
        return sb.toString();
    }
}

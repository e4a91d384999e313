/*
 * Draws a timestamp overlay on frames through a lazily created TimestampImpl. draw builds the
 * implementation on first use and rebuilds it whenever the frame buffer size changes. When the
 * config has no timestamp, draw releases it.
 */
package miv.astudio.core.decor.timestamp;

import miv.astudio.core.decor.DecorCfg;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.FrameBuffer;

public class Timestamp {
    private TimestampImpl timestampImpl;
    private DecorCfg decorCfg;
    private String name;

    public Timestamp(DecorCfg decorCfg, String name) {
        this.decorCfg = decorCfg;
        this.name = name;
    }

    public void setName(String name) {
        this.name=name;
    }

    public void draw(Frame frame) {
        TimestampCfg tstCfg = this.decorCfg.getTimestamp();
        if (tstCfg!=null) {
            FrameBuffer frameBuffer = frame.getFrameBuffer();
            // A size change forces a full rebuild, because the glyph atlas and viewport depend on
            // width and height.
            if (timestampImpl==null || timestampImpl.getWidth()!=frameBuffer.getWidth() || timestampImpl.getHeight()!=frameBuffer.getHeight()) {
                release();
                timestampImpl = new TimestampImpl(frameBuffer.getWidth(), frameBuffer.getHeight(), tstCfg, name);
            }
            // The name is passed on each frame, so setName takes effect without recreating the
            // implementation.
            timestampImpl.draw(frame.getTimestampNs(), name);
        } else if (timestampImpl!=null) {
            release();
        }
    }

    public synchronized void release() {
        if (timestampImpl!=null) {
            timestampImpl.release();
            timestampImpl=null;
        }
    }
}

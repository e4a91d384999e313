/*
 * Hands video frames to a sink on the worker thread, keeping only the newest one. onFrame
 * overwrites the pending frame and requests an update. update takes and clears that frame under
 * the object lock, then calls outFrame, which forwards it to the sink when one is set.
 */
package miv.astudio.common.thread;

import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class LooperThreadFrame extends LooperThread implements VideoFrameSink {
    private VideoFrameSink videoFrameSink;

    public LooperThreadFrame(VideoFrameSink videoFrameSink) {
        this.videoFrameSink=videoFrameSink;
    }

    public LooperThreadFrame() {
    }

    protected volatile Frame frame;

    public void outFrame(Frame frame) throws Exception {
        if (videoFrameSink!=null) videoFrameSink.onFrame(frame);
    }

    @Override
    public void update() throws Exception {
        if (frame!=null){
            Frame currentFrame;
            synchronized (this) {
                currentFrame=frame;
                frame=null;
            }
            outFrame(currentFrame);
        }
    }

    @Override
    public void onFrame(Frame frame) {
        synchronized (this) {
            this.frame=frame;
        }
        request();
    }
}

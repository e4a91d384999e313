/*
 * Callback that receives each Frame a source produces.
 */
package miv.astudio.modules.sources.frame;

public interface VideoFrameSink {
    void onFrame(Frame frame);
}

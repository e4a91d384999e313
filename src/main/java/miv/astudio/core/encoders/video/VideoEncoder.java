/*
 * Owns one VideoEncoderImpl at a time and starts, restarts, stops and moves it between scenes;
 * these state changes run as messages on a MessagesHandler. The scene delivers frames through
 * onFrame, which passes them to the current impl. The impl returns encoded data through
 * processData, which forwards it to the output stream only while that impl is still the current
 * one. When an impl ends, it calls restart, which queues a delayed RESTART that closes it and
 * builds a new one.
 */
package miv.astudio.core.encoders.video;

import miv.astudio.common.L;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.core.encoders.EncoderControls;
import miv.astudio.core.encoders.EncoderI;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBufferError;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class VideoEncoder implements MessagesInterface, VideoFrameSink, EncoderI {
    private static final String TAG = "VideoEncoder";
    private final EncoderControls encoderControls = new EncoderControls();
    private final MessagesHandler handler;
    private final VideoEncoderCfg videoEncoderCfg;
    private final Stream outStream;
    /**
     * Frames whose timestamp is not later than this are dropped. The value is not reset when the
     * impl is recreated.
     */
    private long lastTimestampNs = 0;
    private Scene scene;
    /**
     * Written on the handler thread and read from the frame and encoder threads, so readers copy
     * it into a local before checking and using it.
     */
    private volatile VideoEncoderImpl videoEncoderImpl;

    public VideoEncoder(VideoEncoderCfg videoEncoderCfg, Scene scene, Stream outStream) {
        this.videoEncoderCfg = videoEncoderCfg;
        this.scene = scene;
        this.outStream = outStream;

        handler = new MessagesHandler(TAG, this, true);
    }

    @Override
    public void messages(MessagesHandler handler, String name, Messages msg, Object... args) throws Exception {
        switch (msg) {
            // A RESTART coming from an impl that has already been replaced by a different one is
            // ignored. Otherwise an error data item goes downstream, and the case falls through
            // into START.
            case RESTART: {
                VideoEncoderImpl impl = (VideoEncoderImpl)args[0];
                if (videoEncoderImpl != null && videoEncoderImpl != impl)
                    break;
                L.t("Encoder error: " + args[1]);
                processData(videoEncoderImpl, new DataByteBufferError("" + args[1]));
            }
            // falls through: restart the encoder after reporting the error
            case START: {
                // Any running impl is closed first, so only one impl feeds outStream at a time.
                if (videoEncoderImpl != null) {
                    videoEncoderImpl.close();
                    videoEncoderImpl = null;
                }

                // The scene service is removed and then re-added, so the scene registration uses
                // the new impl's width, height and fps.
                scene.removeService(this);

                // The new impl gets its own copy of the config, so later changes to the shared
                // config do not affect a running codec.
                VideoEncoderCfg videoEncoderCfg = this.videoEncoderCfg.dup();
                videoEncoderImpl = new VideoEncoderImpl(this, videoEncoderCfg, encoderControls);

                scene.addService(videoEncoderCfg.getWidth(), videoEncoderCfg.getHeight(), videoEncoderCfg.getFps(),
                        false, this);
                break;
            }
            case END: {
                if (videoEncoderImpl != null) {
                    videoEncoderImpl.close();
                    videoEncoderImpl = null;
                }
                scene.removeService(this);
                break;
            }
            // The registration moves to the new scene using the running impl's dimensions. If no
            // impl is running, the scene is only stored, and START registers it later.
            case SET_SCENE:
                if (scene != args[0]) {
                    scene.removeService(this);
                    if (videoEncoderImpl != null) {
                        VideoEncoderCfg videoEncoderCfg = videoEncoderImpl.getVideoEncoderCfg();
                        ((Scene)args[0]).addService(videoEncoderCfg.getWidth(), videoEncoderCfg.getHeight(),
                                videoEncoderCfg.getFps(),false, this);
                    }
                    scene = (Scene)args[0];
                }
                break;
        }
    }

    /**
     * The 5000 ms delay spaces out restart attempts after an encoder fails or ends.
     */
    public synchronized void restart(VideoEncoderImpl videoEncoderImpl, String msg) {
        handler.sendDelayed(TAG, Messages.RESTART, 5000L, videoEncoderImpl, msg);
    }

    @Override
    public void onFrame(Frame frame) {
        VideoEncoderImpl impl = videoEncoderImpl;
        if (impl == null || frame.getTimestampNs() <= lastTimestampNs)
            return;
        lastTimestampNs = frame.getTimestampNs();

        impl.onFrame(frame);
    }

    @Override
    public void setScene(Scene scene) {
        handler.send(TAG, Messages.SET_SCENE, scene);
    }

    /**
     * The identity check drops output from an impl that has been replaced or cleared, including
     * late output from its drain thread.
     */
    public void processData(VideoEncoderImpl videoEncoderImpl, Data data) {
        if (this.videoEncoderImpl != videoEncoderImpl || data == null) {
            return;
        }
        outStream.send(data);
    }

    @Override
    public void close() {
        VideoEncoderImpl impl = videoEncoderImpl;
        if (impl != null)
            impl.endWork();
        handler.end(TAG);
    }
}

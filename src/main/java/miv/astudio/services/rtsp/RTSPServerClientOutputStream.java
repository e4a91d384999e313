/*
 * Per-viewer RTSP stream on the server side. Media from the shared server stream is queued here,
 * and each requestData call takes one item into the inherited send path. That path hands it to an
 * RtspClient whose sender writes to the viewer's socket. The queue has its own lock: process adds,
 * and requestData removes and records the last sent timestamp that drives dropping when the viewer
 * lags. When the queue runs low, the session is asked to wake the shared producer.
 */
package miv.astudio.services.rtsp;

import java.io.OutputStream;
import java.util.LinkedList;

import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.service.Service;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.services.rtsp.impl.rtsp.RtspClient;
import miv.astudio.services.rtsp.impl.utils.ConnectCheckerRtsp;

public class RTSPServerClientOutputStream extends RTSPOutputStream implements ConnectCheckerRtsp {
    private RTSPHttpSession rtspHttpSession;
    /**
     * Set on the first process call, so the video and audio config buffers are queued once, ahead
     * of any media.
     */
    private boolean configureFlag = false;
    /**
     * While true, video is dropped until a key frame arrives.
     */
    private boolean skipByKeyFrame = true;
    private OutputStream os;
    private final LinkedList<Data> buffer = new LinkedList<>();
    private long lastSendDataTimeMus = 0;

    public RTSPServerClientOutputStream(RTSPHttpSession rtspHttpSession, Service service, MessagesHandler handler) {
        super(service, handler);
        this.rtspHttpSession = rtspHttpSession;

        rtspClient = new RtspClient(this);
    }

    public void process(DataByteBuffer dataBuffer, DataByteBufferConfigVideo videoConfigData, DataByteBufferConfigAudio audioConfigData) {
        if (!configureFlag) {
            configureFlag = true;
            if (videoConfigData != null) {
                process(videoConfigData.dup());
            }
            if (audioConfigData != null) {
                process(audioConfigData.dup());
            }
        }
        // Key-frame skipping applies only to video, and only when a video config exists.
        if (skipByKeyFrame && (dataBuffer instanceof DataByteBufferVideo) && videoConfigData != null) {
            if (!dataBuffer.isKeyData()) {
                return;
            }
            skipByKeyFrame = false;
        }
        process(dataBuffer);
    }

    @Override
    public Data process(Data data) {
        synchronized (buffer) {
            long diffTime = data.getTimeStampMus() - lastSendDataTimeMus;
            // With 11 items queued and a new item 2.5 s past the last sent one, video is dropped
            // and key-frame skipping restarts. Audio is dropped only beyond 3 s. With 10 or fewer
            // queued, everything is kept.
            if (buffer.size() > 10 && diffTime > 2_000_000) {
                if (data instanceof DataByteBufferVideo) {
                    skipByKeyFrame = true;
                    return null;
                }
                else if (diffTime > 3_000_000 && data instanceof DataByteBufferAudio) {
                    return null;
                }
            }
            buffer.add(data);
        }

        // Always returns null, so nothing passes downstream directly; the queue is drained only by
        // requestData.
        return null;
    }

    @Override
    public boolean requestData() {
        if (!workFlag) {
            return false;
        }
        Data data;
        int size;
        synchronized (buffer) {
            size = buffer.size();
            if (size > 0) {
                data = buffer.removeFirst();
                lastSendDataTimeMus = data.getTimeStampMus();
            } else {
                data = null;
            }
        }

        if (data != null) {
            // Once a socket stream is set, sends lock that stream object, so they run one at a
            // time with other code that locks the same object.
            OutputStream os = this.os;
            if (os == null) {
                super.process(data);
            } else {
                synchronized (os) {
                    super.process(data);
                }
            }
            // More items remain, so it returns at once without asking the producer.
            if (size > 1) {
                return true;
            }
        }

        // The queue was empty or held one item, so it wakes the producer and pauses 1 ms before
        // the next call.
        rtspHttpSession.requestData();
        ThreadEx.sleep(1);
        return true;
    }

    public void setDataStream(OutputStream os, String ipAudience) {
        this.os = os;
        rtspClient.getRtspSender().setDataStream(os, ipAudience);
    }
}

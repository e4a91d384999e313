/*
 * Sink at the end of a stream pipeline that feeds one connection. process rebases timestamps to
 * the first packet, holds config packets until the first media packet arrives, and then sends them
 * ahead of it through the sendData hook. A config packet arriving after that fails the connection.
 * A worker thread started by startThread runs the runningThread hook and then keeps calling
 * requestData on the attached OutputBase. Events go to the owner's handler as CONNECTION_OPEN,
 * CONNECTION_STOPPED or CONNECTION_FAILED with this stream as data[0]. close clears workFlag, and
 * most entry points return early once it is false.
 */
package miv.astudio.core.service;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfig;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;

public class ServiceOutputStream extends StreamEnd implements Runnable {

    private final static String TAG = "ServiceOutputStream";

    /**
     * Stays true until close. startedFlag follows start and stop. configureFlag becomes true when
     * the first media packet arrives.
     */
    protected volatile boolean workFlag = true;
    protected volatile boolean startedFlag = false;
    protected volatile boolean configureFlag = false;

    private OutputBase output;

    private final Service service;
    private final MessagesHandler handler;

    /**
     * -1 means no packet has been seen yet.
     */
    private long startTimeMus = -1;

    private DataByteBufferConfigVideo videoEncodedConfigData;
    private DataByteBufferConfigAudio audioConfigData;

    public ServiceOutputStream(Service service, MessagesHandler handler) {
        this.service = service;
        this.handler = handler;
    }

    public OutputBase getOutput() {
        return output;
    }

    public Service getService() {
        return service;
    }

    public void start() {
        startedFlag = true;
    }

    public void stop() {
        startedFlag = false;
    }

    public void setStreamBuffer(OutputBase streamBuffer) {
        if (!workFlag) {
            return;
        }
        // Holds the same lock as close. The buffer is also told this stream is its output.
        synchronized (this) {
            this.output = streamBuffer;
            streamBuffer.setOutStream(this);
        }
    }

    @Override
    public Data process(Data data) {
        if (!workFlag) {
            return null;
        }
        if (startTimeMus == -1) {
            startTimeMus = data.getTimeStampMus();
        }
        // For example, a first packet at 5,000,000 µs becomes 0, and a later one at 5,033,000
        // becomes 33,000.
        data.setTimeStampMus(data.getTimeStampMus() - startTimeMus);

        if (!configureFlag) {
            if (data instanceof DataByteBufferConfigVideo) {
                videoEncodedConfigData = (DataByteBufferConfigVideo) data;
            } else if (data instanceof DataByteBufferConfigAudio) {
                audioConfigData = (DataByteBufferConfigAudio) data;
            } else {
                // The first non-config packet ends the config phase. The configureData hook runs,
                // then the stored config buffers are sent with that packet's timestamp.
                configureFlag = true;
                configureData();
                if (videoEncodedConfigData != null && videoEncodedConfigData.getBuffer() != null) {
                    // duplicate gives the sent packet its own position, so the stored buffer stays
                    // readable through getVideoConfigData.
                    sendData(new DataByteBufferVideo(data.getTimeStampMus(), videoEncodedConfigData.getFlags(), videoEncodedConfigData.getBuffer().duplicate()));
                }
                if (audioConfigData != null && audioConfigData.getBuffer() != null) {
                    sendData(new DataByteBufferAudio(data.getTimeStampMus(), audioConfigData.getFlags(), audioConfigData.getBuffer().duplicate()));
                }
            }
        }
        if (configureFlag) {
            // A config packet after streaming has begun cannot be applied, so the connection is
            // failed and closed instead.
            if (data instanceof DataByteBufferConfig) {
                // configuration arrived after streaming began: drop the connection
                handler.send(TAG, Messages.CONNECTION_FAILED, this, "Stream configuration changed");
                close();
            } else {
                sendData(data);
            }
        }

        // Always returns null, so no packet passes beyond this sink.
        return null;
    }

    public void configureData() {
        // hook
    }

    public boolean requestData() throws InterruptedException {
        if (!workFlag) {
            return false;
        }
        if (output != null) {
            // When the buffer returns false after stop has cleared startedFlag, the connection
            // ends normally. close then clears workFlag, which ends the run loop.
            if (!output.requestData()) {
                if (!startedFlag) {
                    connectionStopped(null);
                }
            }
        }
        return true;
    }

    public void connectionStopped(String connectionStatus) {
        if (!workFlag) {
            return;
        }
        close();
        handler.send(TAG, Messages.CONNECTION_STOPPED, this, A.s(R.string.stopped), connectionStatus);
    }

    public void sendData(Data data) {
        // hook
    }

    public void startThread() {
        if (workFlag) {
            ThreadEx.start(TAG, this);
        }
    }

    @Override
    public void run() {
        try {
            if (workFlag) {
                runningThread();
            }
            // The empty body makes requestData the loop. The loop ends when workFlag is cleared or
            // an exception escapes.
            while (workFlag && requestData())
                ;
        } catch (Exception e) {
            // Any exception, including one from runningThread, ends the connection as failed. The
            // message falls back to the exception itself when it has none.
            connectionFailed("Connection failed: " + (e.getMessage() != null ? e.getMessage() : e));
        }
    }

    public void runningThread() {

    }

    public void connectionSuccess() {
        if (!workFlag) {
            return;
        }
        L.i(TAG, "connectionSuccess");
        // Subclasses call this once connected, and ServiceOutput answers by attaching the output
        // buffer.
        handler.send(TAG, Messages.CONNECTION_OPEN, this);
    }

    public void connectionFailed(String connectionStatus) {
        if (!workFlag) {
            return;
        }
        close();
        handler.send(TAG, Messages.CONNECTION_FAILED, this, connectionStatus);
    }

    public DataByteBufferConfigVideo getVideoConfigData() {
        return videoEncodedConfigData;
    }

    public DataByteBufferConfigAudio getAudioConfigData() {

        return audioConfigData;
    }

    @Override
    public void close() {
        // The check and clear share the lock, so super.close runs only once even if called from
        // several threads.
        synchronized (this) {
            if (!workFlag) {
                return;
            }
            workFlag = false;
        }
        super.close();
    }

}

/*
 * Buffers encoded media for one service's output. start registers an end stream whose process step
 * offers each incoming item to the addData hook and, if it is accepted, queues it. A consumer loop
 * calls requestData to drain the queue into a StreamEncodedBufferOutput, whose child is set
 * through setOutStream. Subclasses control admission and removal by overriding addData and
 * removeData, and react to the command button. OutputBufferStat counts the bytes that arrive and
 * leave, and addInfo turns these counts and the encoder configurations into status text.
 */
package miv.astudio.core.output;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.encoders.MimeTypes;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamCheckAndCorrect;
import miv.astudio.core.streams.StreamEncodedBufferOutput;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferError;
import miv.astudio.modules.config.Config;

public class OutputBase {
    private static final String TAG = "OutputBase";

    protected final Service service;

    protected final StreamEncodedBufferOutput streamEncodedBufferOutput;
    /**
     * Filled by the input stream's thread and drained by requestData; additions, and subclass
     * edits of the queue, are made while holding this object's lock.
     */
    protected final LinkedBlockingQueue<DataByteBuffer> buffer = new LinkedBlockingQueue<>();
    protected final OutputBufferStat outputBufferStat = new OutputBufferStat();
    /**
     * Non-null only between start and stop, so it also makes a second start call do nothing.
     */
    protected Stream inStream = null;

    public OutputBase(Service service) {
        this.service = service;
        streamEncodedBufferOutput = new StreamEncodedBufferOutput();
    }

    /**
     * Waits at most 25 ms for an item. Returns true only when an item was forwarded, and false on
     * timeout or an error item. An interruption is thrown to the caller's loop.
     */
    public boolean requestData() throws InterruptedException {
        Data data = buffer.poll(25L, TimeUnit.MILLISECONDS);
        if (data == null)
            return false;

        DataByteBuffer dataByteBuffer = (DataByteBuffer) data;
        // The removeData hook runs for every polled item, error items included, before the error
        // check below.
        removeData(dataByteBuffer);

        // Error items are consumed but never forwarded or counted as sent; only critical ones are
        // reported to the service handler.
        if (data instanceof DataByteBufferError) {
            DataByteBufferError errorData = (DataByteBufferError) data;
            if (errorData.isCriticalError()) {
                service.getHandler().e(TAG, errorData.getError());
            }
            return false;
        }

        // Only forwarded items add to the outgoing bandwidth and the sent total.
        outputBufferStat.removeData(dataByteBuffer);

        streamEncodedBufferOutput.send(data);

        return true;
    }

    public void start() {
        synchronized (this) {
            if (inStream != null)
                return;

            // The stream ends here: process returns null, so nothing passes further down this
            // chain, and items reach the output only through the queue.
            inStream = new StreamEnd() {
                @Override
                protected Data process(final Data dataIn) {
                    // Admission and enqueueing share the lock that
                    // OutputBuffer.pressedCommandButton takes, so a buffer reset cannot fall
                    // between the admission check and the add.
                    synchronized (OutputBase.this) {
                        if (!addData((DataByteBuffer) dataIn))
                            return null;

                        buffer.add((DataByteBuffer) dataIn);
                    }
                    // Incoming statistics are recorded outside the lock and only for admitted
                    // items.
                    outputBufferStat.addData((DataByteBuffer) dataIn);
                    return null;
                }
            };
            // The new end stream is handed to the task's streams manager together with this
            // service's configuration id.
            service.getTask().getTaskStreamsManager().getStreamsForService(service.getServiceCfg().getId(), inStream);
        }
    }

    public void stop() {
        synchronized (this) {
            if (inStream != null) {
                // Clearing the field lets a later start register a fresh stream.
                inStream.close();
                inStream = null;
            }
        }
    }

    public void setOutStream(final Stream stream) {
        // Forwarded data passes through a StreamCheckAndCorrect labelled "outbuf" before reaching
        // the given stream.
        final Stream streamOut = new StreamCheckAndCorrect("outbuf", stream);
        streamEncodedBufferOutput.setChild(streamOut);
    }

    public boolean isEmpty() {
        return buffer.isEmpty();
    }

    public boolean addData(final DataByteBuffer data) {
        return true;
    }

    public void removeData(final DataByteBuffer data) {

    }

    public void pressedCommandButton() {
    }

    public void close() {
        stop();
        // Items still queued are dropped after the input is detached, without running removeData
        // or the statistics.
        buffer.clear();
    }

    public boolean addInfo(final SpannableSB sb, final ServiceOutput serviceOutput) {
        final DataByteBufferConfigVideo streamEncodedOutputBufferVideoConfigurationData = streamEncodedBufferOutput.getVideoConfigData();
        if (streamEncodedOutputBufferVideoConfigurationData != null) {
            sb.head(R.string.video_encoder).append(MimeTypes.getNameByType(streamEncodedOutputBufferVideoConfigurationData.getMimeType())).s()
                    .append(streamEncodedOutputBufferVideoConfigurationData.getResolution()).s().append(outputBufferStat.getFpsVideoCounter().getFpsStr()).rn();

        }

        final DataByteBufferConfigAudio streamEncodedOutputBufferAudioConfigurationData = streamEncodedBufferOutput.getAudioConfigData();
        if (streamEncodedOutputBufferAudioConfigurationData != null) {
            AudioCfg cfg = Modules.getModule(Config.class).getRootCfg().getAudio();
            // Integer division truncates the sample rate, so 44100 prints as 44 kHz; a channel
            // count of 2 prints stereo and any other count prints mono.
            sb.head(R.string.audio_encoder).append(MimeTypes.getNameByType(streamEncodedOutputBufferAudioConfigurationData.getMimeType())).s().append(String.valueOf(cfg.getSampleRate() / 1000)).append(" kHz ")
                    .append(A.s(cfg.getChannelCount() == 2 ? R.string.stereo : R.string.mono).toLowerCase()).rn();
        }

        // Shows the measured incoming bandwidth beside the sum of the configured video and audio
        // bitrates; a configuration that is absent adds 0.
        sb.head(R.string.encoders_bitrate).append(Utils.getBandwidthStr(outputBufferStat.getInBandwidthCounter().getBandwidth())).append(" / ").append(Utils.getBandwidthStr(
                (streamEncodedOutputBufferVideoConfigurationData != null ? streamEncodedOutputBufferVideoConfigurationData.getBitrate() : 0) + (streamEncodedOutputBufferAudioConfigurationData != null ? streamEncodedOutputBufferAudioConfigurationData.getBitrate() : 0))).rn();

        sb.head(R.string.outgoing_bandwidth).append(Utils.getBandwidthStr(outputBufferStat.getOutBandwidthCounter().getBandwidth())).rn();
        sb.head(R.string.sent_data).append(Utils.getSizeStr(outputBufferStat.getSentCount())).rn();

        // The base class always returns false; OutputBuffer overrides this to report a remaining
        // backlog.
        return false;
    }
}

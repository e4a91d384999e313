/*
 * Output that lets encoded data build up in a queue and reports each admitted and removed item to
 * an OutputBufferSizeControl. The command button drops queued audio and video. When video is
 * configured, admission then skips media until the next video key frame, so output resumes on a
 * frame that can be decoded. addInfo adds the buffer size to the base status and tells whether a
 * backlog remains.
 */
package miv.astudio.core.output.buffer;

import miv.astudio.R;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferVideo;

public class OutputBuffer extends OutputBase {
    private static final String TAG = "OutputBuffer";

    private final OutputBufferSizeControl outputBufferSizeControl;
    /**
     * Set by a reset while video is configured; while it is set, audio and non-key video are
     * refused.
     */
    private boolean clearFlag = false;

    public OutputBuffer(Service service) {
        super(service);
        outputBufferSizeControl = new OutputBufferSizeControl(this, service, buffer);
    }

    @Override
    public boolean addData(final DataByteBuffer data) {
        if (clearFlag && (data instanceof DataByteBufferAudio || data  instanceof DataByteBufferVideo)) {
            // Audio, or video that is not a key frame, is refused; the first key video frame
            // clears the flag and is admitted. Non-media items pass regardless of the flag.
            if (!(data instanceof DataByteBufferVideo) || !data.isKeyData())
                return false;
            else
                clearFlag = false;
        }

        outputBufferSizeControl.addData(data);

        return true;
    }

    @Override
    public void removeData(final DataByteBuffer data) {
        outputBufferSizeControl.removeData(data);
    }

    @Override
    public void pressedCommandButton() {
        synchronized (this) {
            // The queue's iterator is weakly consistent, so removing items while iterating does
            // not throw.
            for (DataByteBuffer stream : buffer) {

                if (stream instanceof DataByteBufferVideo || stream instanceof DataByteBufferAudio) {
                    // The size control is decremented only when the removal succeeded, so an item
                    // already taken by requestData is not subtracted twice.
                    if (buffer.remove(stream)) {
                        outputBufferSizeControl.decSize(stream);
                    }
                }
            }

            // Without a video configuration, no key frame is awaited, so media is admitted again
            // straight away.
            if (outputBufferSizeControl.getVideoConfigData() != null)
                clearFlag = true;
        }
    }

    public void updateLabel() {
        // The control's thread starts inside its constructor and can call this before the field
        // is assigned.
        if (outputBufferSizeControl == null) return;
        final int bufferSizeSec = outputBufferSizeControl.getBufferSizeSec();
        // A label such as the bandwidth text followed by ", 5 s." appears when at least one second
        // is buffered; otherwise only the bandwidth is shown.
        service.setLabel(outputBufferStat.getOutBandwidthCounter().getStr() + (bufferSizeSec > 0 ? (", " + bufferSizeSec + " s.") : ""));
    }

    @Override
    public boolean addInfo(SpannableSB sb, final ServiceOutput serviceOutput) {

        super.addInfo(sb, serviceOutput);

        final int bufferSizeSec = outputBufferSizeControl.getBufferSizeSec();
        if (bufferSizeSec >= 1) {
            sb.head(R.string.buffer_size).append(Utils.getTimeIntervalStrShort(outputBufferSizeControl.getBufferSizeSec() * 1000)).append(", ").append(Utils.getSizeStr(outputBufferSizeControl.getBufferSize())).rn();
        }

        // true while the service is working and still holds more buffered data than allowed
        return serviceOutput.isServiceWorking() && !isEmpty() && outputBufferSizeControl.getBufferSizeMus() > (serviceOutput.isStarted() ? 1000000 : 0);
    }

    @Override
    public void close() {
        super.close();
        outputBufferSizeControl.close();
    }

}

/*
 * Publishes encoded media to an RTMP server through SrsFlvMuxer. The constructor creates the muxer
 * with this stream as its connection listener, sets credentials when secure and starts the
 * connection at once. configureData() copies the video size, H.264 SPS/PPS and audio channel and
 * sample-rate settings into the muxer. sendData() passes each buffer to it, and close() stops and
 * drops the muxer before the base class closes.
 */
package miv.astudio.services.rtmp;

import java.nio.ByteBuffer;

import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH264;
import miv.astudio.services.rtmp.impl.rtmp.ConnectCheckerRtmp;
import miv.astudio.services.rtmp.impl.rtmp.SrsFlvMuxer;

public class RTMPPublisherOutputStream extends ServiceOutputStream implements ConnectCheckerRtmp {
    private SrsFlvMuxer srsFlvMuxer;

    public RTMPPublisherOutputStream(Service service,
                                     MessagesHandler messagesHandlerParams,
                                     String url,
                                     boolean secure,
                                     String user,
                                     String password) {
        super(service, messagesHandlerParams);
        srsFlvMuxer = new SrsFlvMuxer(this); // this nhận các sự kiện kết nối qua onConnectionSuccessRtmp() / onConnectionFailedRtmp()
        if (secure)
            srsFlvMuxer.setAuthorization(user, password);
        // Connection results arrive later through onConnectionSuccessRtmp or
        // onConnectionFailedRtmp, which forward to the base class.
        srsFlvMuxer.start(url, this);
    }

    @Override
    public void configureData() {
        if (getVideoConfigData()!=null) {
            srsFlvMuxer.setVideoResolution(getVideoConfigData().getWidth(), getVideoConfigData().getHeight());
            // Codec parameters are only passed for H.264 config data; other video configs set just
            // the resolution.
            if (getVideoConfigData() instanceof DataByteBufferConfigVideoHCodecH264) {
                DataByteBufferConfigVideoHCodecH264 data = (DataByteBufferConfigVideoHCodecH264) getVideoConfigData();
                ByteBuffer sps = data.getSPSParam();
                ByteBuffer pps = data.getPPSParam();
                // SPS and PPS are set together, so nothing is sent if either is missing.
                if (sps != null && pps != null)
                    srsFlvMuxer.setSpsPPs(sps, pps);
            }
        }
        if (getAudioConfigData()!=null) {
            // Exactly two channels is stereo; any other count, such as 1 or 6, is treated as mono.
            srsFlvMuxer.setIsStereo(getAudioConfigData().getChannelCount() == 2);
            srsFlvMuxer.setSampleRate(getAudioConfigData().getSampleRate());
        }
    }

    @Override
    public void sendData(Data data) {
        // Reading the field once into a local keeps a concurrent close(), which nulls it, from
        // causing a null dereference between the check and the call.
        SrsFlvMuxer muxer = srsFlvMuxer;
        // Data arriving after close() is silently dropped; the cast assumes every packet is a
        // DataByteBuffer.
        if (muxer!=null)
            muxer.process((DataByteBuffer) data);
    }

    @Override
    public void onConnectionSuccessRtmp() {
        connectionSuccess();
    }

    /**
     * Authentication success needs no action; the stream reacts only to connection success or
     * failure.
     */
    @Override
    public void onAuthSuccessRtmp() {
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {
        connectionFailed(reason);
    }

    @Override
    public void close() {
        // Stopping and nulling under the lock means repeated close() calls stop the muxer only
        // once.
        synchronized (this) {
            if (srsFlvMuxer != null) {
                srsFlvMuxer.stop();
                srsFlvMuxer = null;
            }
        }
        super.close();
    }
}

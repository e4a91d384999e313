/*
 * Shared base for RTSP outputs that turns encoded media buffers into RtspClient sends. Subclasses
 * must set rtspClient before any method here runs. configureData passes the codec parameter sets
 * and audio format to the client and then lets it continue connecting. sendData waits for
 * streaming before forwarding each buffer. Connection results come back through the
 * ConnectCheckerRtsp callbacks and go to the service-stream base.
 */
package miv.astudio.services.rtsp;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodec;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH265;
import miv.astudio.services.rtsp.impl.rtsp.RtspClient;
import miv.astudio.services.rtsp.impl.utils.ConnectCheckerRtsp;

public class RTSPOutputStream extends ServiceOutputStream implements ConnectCheckerRtsp {
    private static final String TAG = "RTSPOutputStream";
    protected RtspClient rtspClient;
    /**
     * One BufferInfo is reused for every packet, and sendData overwrites its values on each call.
     */
    private final MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();

    public RTSPOutputStream(Service service, MessagesHandler handler) {
        super(service, handler);
    }

    @Override
    public void configureData() {
        if (getVideoConfigData() != null) {
            ByteBuffer sps = null;
            ByteBuffer pps = null;
            ByteBuffer vps = null;
            // SPS and PPS come only from an H-codec config, and VPS only from its H.265 form.
            // Unless both SPS and PPS are present, no parameter sets reach the client.
            if (getVideoConfigData() instanceof DataByteBufferConfigVideoHCodec) {
                DataByteBufferConfigVideoHCodec config = (DataByteBufferConfigVideoHCodec) getVideoConfigData();
                sps = config.getSPSParam();
                pps = config.getPPSParam();
                if (getVideoConfigData() instanceof DataByteBufferConfigVideoHCodecH265) {
                    vps = ((DataByteBufferConfigVideoHCodecH265) getVideoConfigData()).getVPSParam();
                }
            }
            if (sps != null && pps != null) {
                rtspClient.setSPSandPPS(sps, pps, vps);
            }
        }
        if (getAudioConfigData() != null) {
            // A channel count of exactly 2 means stereo, so 1 channel gives mono.
            rtspClient.setIsStereo(getAudioConfigData().getChannelCount() == 2);
            rtspClient.setSampleRate(getAudioConfigData().getSampleRate());
        }

        // Called after the parameters are set, whether or not any were available.
        rtspClient.countinueConnecting();
    }


    @Override
    public void sendData(Data data) {
        // Waits in 1 ms sleeps until the client streams or the stream stops working. In the second
        // case the buffer is still sent.
        while (workFlag && !rtspClient.isStreaming()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }

        DataByteBuffer dataBuffer = (DataByteBuffer) data;
        ByteBuffer bb = dataBuffer.getBuffer();
        // Offset and size come from the buffer's position and remaining bytes. A buffer at
        // position 4 with 1000 remaining gives offset 4 and size 1000.
        copy.set(bb.position(), bb.remaining(), data.getTimeStampMus(), dataBuffer.getFlags());

        try {
            // Audio buffers go to sendAudio. Every other data type is sent as video.
            if (data instanceof DataByteBufferAudio) {
                rtspClient.sendAudio(bb, copy);
            } else {
                rtspClient.sendVideo(bb, copy);
            }
        } catch (IOException e) {
            // Rethrows the IOException unchecked, carrying only its message.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void onConnectionSuccessRtsp() {
        connectionSuccess();
        startThread();
    }

    @Override
    public void onConnectionFailedRtsp(String reason) {
        connectionFailed(reason);
    }

    @Override
    public void close() {
        rtspClient.disconnect();
        super.close();
    }
}

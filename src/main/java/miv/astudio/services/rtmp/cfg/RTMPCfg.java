package miv.astudio.services.rtmp.cfg;

import miv.astudio.common.Dupable;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.buffer.OutputBufferCfg;

/**
 * RTMP service settings: the id of its address in RTMPAddressBookSharedCfg. Configs saved by older
 * versions also kept the video encoder and stream buffer settings here; the clear methods hand
 * them over once and drop them.
 */
public class RTMPCfg implements Dupable<RTMPCfg> {
    private int addressId = -1;
    private VideoEncoderCfg videoStreamCfg;
    private OutputBufferCfg streamBufferCfg;

    public RTMPCfg() {
    }

    public RTMPCfg(int addressId) {
        this.addressId = addressId;
    }

    public int getAddressId() {
        return addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public VideoEncoderCfg clearVideoStreamCfg() {
        VideoEncoderCfg cfg = videoStreamCfg;
        videoStreamCfg = null;
        return cfg;
    }

    public OutputBufferCfg clearStreamBufferCfg() {
        OutputBufferCfg cfg = streamBufferCfg;
        streamBufferCfg = null;
        return cfg;
    }

    @Override
    public RTMPCfg dup() {
        return new RTMPCfg(addressId);
    }
}

/*
 * Client-side output stream for caller and rendezvous modes: its worker thread connects an
 * SRTClient and reports success, then sendData forwards each buffer to it. Send exceptions become
 * a connection failure, and close shuts the SRT socket before the base stream closes.
 */
package miv.astudio.services.srt;

import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.services.srt.cfg.SRTAddressCfg;

public class SRTClientOutputStream extends ServiceOutputStream implements SRTGetStatI {
    private SRTClient srtClient;
    private final SRTAddressCfg srtAddressCfg;

    public SRTClientOutputStream(SRTService serviceOutput, MessagesHandler messagesHandler, SRTAddressCfg srtAddressCfg) {
        super(serviceOutput, messagesHandler);
        this.srtAddressCfg = srtAddressCfg;

        startThread();
    }

    /**
     * connect blocks on this thread, so connectionSuccess is reported only if connect returned
     * without throwing.
     */
    @Override
    public void runningThread() {
        srtClient = new SRTClient(this);
        srtClient.connect(srtAddressCfg);
        connectionSuccess();
    }

    @Override
    public void getStat(SpannableSB sb) {
        if (srtClient != null)
            srtClient.getStat(sb);
    }

    @Override
    public void sendData(Data data) {
        try {
            if (srtClient != null)
                srtClient.sendData((DataByteBuffer) data);
        } catch (Exception e) {
            connectionFailed(Utils.excStr(e));
        }
    }

    @Override
    public void close() {
        // Locks on this object so close does not overlap other code in this class hierarchy that
        // synchronizes on the stream.
        synchronized (this) {
            if (srtClient != null)
                srtClient.close();
        }
        super.close();
    }

}

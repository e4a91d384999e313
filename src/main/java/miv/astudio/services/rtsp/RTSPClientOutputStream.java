/*
 * Pushes encoded media to a remote RTSP server as a client. The constructor configures an
 * RtspClient from the address settings and starts connecting at once. sendData then waits until
 * that client reports it is streaming, and hands each packet to the inherited RTSPOutputStream
 * send path.
 */
package miv.astudio.services.rtsp;

import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.service.Service;
import miv.astudio.core.streams.data.Data;
import miv.astudio.services.rtsp.cfg.RTSPAddressCfg;
import miv.astudio.services.rtsp.impl.rtsp.RtspClient;

public class RTSPClientOutputStream extends RTSPOutputStream {
    private static final String TAG = "RTSPClientOutputStream";

    public RTSPClientOutputStream(Service service, MessagesHandler handler, RTSPAddressCfg rtspUrl) {
        super(service, handler);

        rtspClient = new RtspClient(this);
        rtspClient.setUrl(rtspUrl.getUrl());
        rtspClient.setProtocol(rtspUrl.getProtocol());
        rtspClient.setTlsEnabled(rtspUrl.isTls());
        rtspClient.setAuthorization(rtspUrl.getUser(), rtspUrl.getPassword());

        rtspClient.connect();
    }

    @Override
    public void sendData(Data data) {
        // Polls in 1 ms sleeps. Once workFlag turns false the loop exits and the data is still
        // passed on.
        while (!rtspClient.isStreaming() && workFlag) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
        super.sendData(data);
    }

    @Override
    public void close() {
        super.close();
    }
}

/*
 * Holds one HTTP-style server that speaks RTSP 1.0 for an RTSPService. It is created lazily under
 * this object's lock and torn down together with the output stream that answers its requests. init
 * must run before setRTSPServiceOutputStream, because that method uses the server field directly
 * to install the stream as request handler. A server error is logged through the service handler
 * and closes both.
 */
package miv.astudio.services.rtsp;

import miv.astudio.common.net.HttpServer;
import miv.astudio.services.rtsp.cfg.RTSPAddressCfg;

public class RTSPHttpServer {
    private static final String TAG = "RtspHttpServer";
    private HttpServer httpServer;
    private RTSPServerOutputStream rtspServerOutputStream;

    public void init(RTSPService rtspService, RTSPAddressCfg rtspAddressCfg) {
        synchronized (this) {
            // A repeated init keeps the running server and only marks the service as waiting on
            // the port again.
            if (httpServer == null) {
                httpServer = new HttpServer(
                        () -> rtspService.setWaiting(rtspAddressCfg.getPort()),
                        (message) -> {
                            rtspService.getHandler().e(TAG, message);
                            close();
                        }
                );
                httpServer.setTlsEnabled(rtspAddressCfg.isTls());
                httpServer.setParams("RTSP", "1.0");
                httpServer.setPort(rtspAddressCfg.getPort());
                httpServer.setAuth(rtspAddressCfg.getUser(), rtspAddressCfg.getPassword());
                httpServer.create();
            }
            else {
                rtspService.setWaiting(rtspAddressCfg.getPort());
            }
        }
    }

    public void setRTSPServiceOutputStream(RTSPServerOutputStream rtspServerOutputStream) {
        synchronized (this) {
            httpServer.setHttpRequest(rtspServerOutputStream);
            this.rtspServerOutputStream = rtspServerOutputStream;
        }
    }

    public void close() {
        synchronized (this) {
            // Closes the stream before the server and nulls each field, so a second call does
            // nothing.
            if (rtspServerOutputStream != null) {
                rtspServerOutputStream.close();
                rtspServerOutputStream = null;
            }
            if (httpServer != null) {
                httpServer.close();
                httpServer = null;
            }
        }
    }
}

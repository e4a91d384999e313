/*
 * Sends output over RTSP, either as a client using a configured URL or as a server on a local
 * port. serviceStart looks up the address in the shared address book by the id held in the
 * service's own config, and starts an RTSPHttpServer only for server-type addresses.
 * createServiceOutputStream then builds a client stream, or a server stream that it hands to the
 * running server. Because the fields set in serviceStart are read later, a stream or dialog info
 * exists only after serviceStart has resolved an address. close shuts the server, then the server
 * stream, then the base class.
 */
package miv.astudio.services.rtsp;

import java.util.List;

import miv.astudio.R;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.net.NetUtil;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.services.rtsp.cfg.RTSPAddressBookSharedCfg;
import miv.astudio.services.rtsp.cfg.RTSPAddressCfg;
import miv.astudio.services.rtsp.cfg.RTSPCfg;

public class RTSPService extends ServiceOutput {
    private RTSPHttpServer rtspHttpServer;
    private RTSPAddressCfg rtspAddressCfg;
    private RTSPServerOutputStream rtspServerOutputStream;

    @Override
    public SpannableSB additionDialogInfo() {
        // No address has been resolved yet, so there is nothing extra to show.
        if( rtspAddressCfg == null )
            return null;

        SpannableSB sb = new SpannableSB();
        if( rtspAddressCfg.getType() == RTSPAddressCfg.TYPE_CLIENT ) {
            sb.head(R.string.url);
            sb.append(rtspAddressCfg.getUrl());
            sb.rn();
        }
        else if( rtspHttpServer != null ) {
            sb.head(R.string.waiting_on);
            sb.append(NetUtil.findLocalIPAddress() + ":" + rtspAddressCfg.getPort());
            sb.rn();
            if( rtspServerOutputStream != null ) {
                List<String> list = rtspServerOutputStream.getInfo();
                // The connected-clients section is left out when no client is reported, and each
                // reported entry is indented on its own line.
                if (list.size() > 0) {
                    sb.head(R.string.connected_clients);
                    sb.rn();
                    for (String s : list) {
                        sb.append("   " + s);
                        sb.rn();
                    }
                }
            }
        }
        return sb;
    }

    @Override
    public void serviceStart(Object... objects) {
        // A repeated start first closes the earlier server, so only one server is held at a time.
        if( rtspHttpServer != null ) {
            rtspHttpServer.close();
            rtspHttpServer = null;
        }

        RTSPAddressBookSharedCfg sharedCfg = (RTSPAddressBookSharedCfg)getSharedServiceCfg();
        RTSPCfg rtspCfg = (RTSPCfg) getServiceCustomCfg();
        // getById returns null for an id no longer in the address book, in which case no server
        // starts and createServiceOutputStream later returns null.
        rtspAddressCfg = sharedCfg.getById(rtspCfg.getAddressId());
        if( rtspAddressCfg != null && rtspAddressCfg.getType() == RTSPAddressCfg.TYPE_SERVER ) {
            rtspHttpServer = new RTSPHttpServer();
            rtspHttpServer.init(this, rtspAddressCfg);
        }
    }

    @Override
    public void serviceStop(Object... objects) {
        if( rtspHttpServer != null ) {
            rtspHttpServer.close();
            rtspHttpServer = null;
        }
    }

    @Override
    public ServiceOutputStream createServiceOutputStream() {
        if( rtspAddressCfg == null )
            return null;
        if( rtspAddressCfg.getType() == RTSPAddressCfg.TYPE_CLIENT )
            return new RTSPClientOutputStream(this, getHandler(), rtspAddressCfg);
        else if( rtspAddressCfg.getType() == RTSPAddressCfg.TYPE_SERVER ) {
            // A server stream is only created when serviceStart started a server, and otherwise
            // null is returned.
            if( rtspHttpServer != null ) {
                rtspServerOutputStream = new RTSPServerOutputStream(this, getHandler());
                rtspHttpServer.setRTSPServiceOutputStream(rtspServerOutputStream);
                return rtspServerOutputStream;
            }
        }
        return null;
    }

    @Override
    public void close() {
        if( rtspHttpServer != null ) {
            rtspHttpServer.close();
            rtspHttpServer = null;
        }
        // The server stream is closed after the server that was given it.
        if( rtspServerOutputStream != null ) {
            rtspServerOutputStream.close();
            rtspServerOutputStream = null;
        }
        super.close();
    }
}

/*
 * Service for SRT output: it reads the chosen address from the shared address book and picks a
 * listener or client stream based on its mode. In listener mode serviceStart runs an SRTServer
 * that hands accepted sockets to the server output stream. The last created stream is kept so the
 * info dialog can show its link stats.
 */
package miv.astudio.services.srt;

import miv.astudio.R;
import miv.astudio.common.SpannableSB;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.services.srt.cfg.SRTAddressBookSharedCfg;
import miv.astudio.services.srt.cfg.SRTAddressCfg;
import miv.astudio.services.srt.cfg.SRTCfg;

public class SRTService extends ServiceOutput {
    /**
     * Points at the latest stream created; both stream classes implement this interface, so the
     * cast in createServiceOutputStream holds.
     */
    private SRTGetStatI srtGetStatI;
    private SRTServer srtServer;

    @Override
    public ServiceOutputStream createServiceOutputStream() {
        SRTAddressCfg srtAddressCfg = getSRTAddressCfg();
        if (srtAddressCfg == null)
            return null;

        ServiceOutputStream serviceOutputStream;
        // mode 1: listener
        if (srtAddressCfg.getMode() == 1) {
            SRTServerOutputStream serverOutputStream = new SRTServerOutputStream(this, getHandler());
            serviceOutputStream = serverOutputStream;

            // If serviceStart has not created the server yet, nothing links the new stream to it
            // here, and accepted sockets are closed.
            if (srtServer != null)
                srtServer.setServerOutputStream(serverOutputStream);

        } else {
            serviceOutputStream = new SRTClientOutputStream(this, getHandler(), srtAddressCfg);
        }
        srtGetStatI = (SRTGetStatI)serviceOutputStream;
        return serviceOutputStream;
    }

    private SRTAddressCfg getSRTAddressCfg() {
        SRTAddressBookSharedCfg sharedSRTAddressBookCfg = (SRTAddressBookSharedCfg) getSharedServiceCfg();
        SRTCfg srtCfg = (SRTCfg) getServiceCustomCfg();
        // Looks up the address id saved in this service's settings; null means the entry is no
        // longer in the book.
        return sharedSRTAddressBookCfg.getById(srtCfg.getAddressId());
    }

    @Override
    public void serviceStart(Object... objects) {
        // Closes any earlier listener first so its port is released before a new one binds.
        if (srtServer != null) {
            srtServer.close();
            srtServer = null;
        }
        SRTAddressCfg srtAddressCfg = getSRTAddressCfg();
        if (srtAddressCfg != null && srtAddressCfg.getMode() == 1) {
            srtServer = new SRTServer(this, srtAddressCfg);
        }
    }

    @Override
    public void serviceStop(Object... objects) {
        if (srtServer != null) {
            srtServer.close();
            srtServer = null;
        }
    }

    /**
     * Builds the address label, the current stream's stats if any, and the SRT library version, or
     * returns null without a configured address.
     */
    @Override
    public SpannableSB additionDialogInfo() {
        SRTAddressCfg srtAddressCfg = getSRTAddressCfg();
        if (srtAddressCfg == null)
            return null;
        SpannableSB sb = new SpannableSB();
        sb.head(R.string.address).append(srtAddressCfg.getLabel()).rn();

        if (srtGetStatI != null)
            srtGetStatI.getStat(sb);

        sb.head(R.string.srt_version);
        sb.append(SRTSocket.getSRTVersion());
        sb.rn();
        return sb;
    }

}

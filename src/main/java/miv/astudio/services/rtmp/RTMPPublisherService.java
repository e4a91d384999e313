/*
 * Output service that builds an RTMP publishing stream from the address chosen in its config. The
 * config holds an address id, which is resolved in the shared address book on each call. The
 * resulting address supplies the stream URL and credentials, the dialog info and a shortened
 * display URL.
 */
package miv.astudio.services.rtmp;

import miv.astudio.R;
import miv.astudio.common.SpannableSB;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.service.ServiceOutputStream;
import miv.astudio.services.rtmp.cfg.RTMPAddressBookSharedCfg;
import miv.astudio.services.rtmp.cfg.RTMPAddressCfg;
import miv.astudio.services.rtmp.cfg.RTMPCfg;

public class RTMPPublisherService extends ServiceOutput {
    public RTMPPublisherService() {
    }

    @Override
    public ServiceOutputStream createServiceOutputStream() {
        RTMPAddressCfg r = getRTMPAddressCfg();
        // A null address, for example when the id is no longer in the book, yields no stream.
        if (r == null)
            return null;
        ServiceOutputStream serviceOutputStream = new RTMPPublisherOutputStream(this,
                getHandler(),
                r.getFullURL(),
                r.isSecurity(), r.getUser(),
                r.getPassword());
        return serviceOutputStream;
    }

    private RTMPAddressCfg getRTMPAddressCfg() {
        RTMPAddressBookSharedCfg rtmpAddressBook = (RTMPAddressBookSharedCfg)getSharedServiceCfg();
        // Assumes the shared config is the address book and the custom config is an RTMPCfg.
        RTMPAddressCfg rtmp = rtmpAddressBook.getById(((RTMPCfg) getServiceCustomCfg()).getAddressId());
        return rtmp;
    }

    @Override
    public SpannableSB additionDialogInfo() {
        RTMPAddressCfg sa = getRTMPAddressCfg();
        // An address with an empty name adds nothing to the dialog.
        if (sa == null || sa.getName().length()<=0)
            return null;

        SpannableSB sb = new SpannableSB();
        sb.head(R.string.address);
        sb.append(sa.getName());
        sb.rn();
        return sb;
    }

    @Override
    public String getURL() {
        RTMPAddressCfg sa = getRTMPAddressCfg();

        if (sa != null)
            return sa.getProtocol()+sa.getHostAndPath()+"/"+(sa.getKey().length() > 8 ? sa.getKey().substring(0, 8)+"...":sa.getKey());
        return null;
    }

}

/*
 * Registers the RTMP output service: its name, config classes, service class, dialog and accepted
 * formats. getServiceCfg() asks the user for an address and hands the chosen id back as an
 * RTMPCfg.
 */
package miv.astudio.services.rtmp;

import miv.astudio.base.A;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.services.rtmp.cfg.RTMPAddressBookSharedCfg;
import miv.astudio.services.rtmp.cfg.RTMPCfg;
import miv.astudio.services.rtmp.ui.RTMPAddressBookDialog;
import miv.astudio.services.rtmp.ui.RTMPAddressDialog;

public class RTMPPublisherServiceParams extends ServiceParams {
    public RTMPPublisherServiceParams() {
        // The MIME types restrict input to H.264 video and AAC audio.
        super("RTMP",
                RTMPCfg.class,
                RTMPAddressBookSharedCfg.class,
                RTMPPublisherService.class,
                RTMPAddressBookDialog.class,
                new String[] {"video/avc", "audio/mp4a-latm"},
                null);
    }

    @Override
    public void getServiceCfg(CallbackServiceCfgI callback) {
        RTMPAddressBookSharedCfg sharedCfg = (RTMPAddressBookSharedCfg) ServicesParams.getSharedCfg(RTMPAddressBookSharedCfg.class);
        // Without a shared address book no dialog is shown, and the callback is never invoked.
        if (sharedCfg==null)
            return;
        // An empty book opens the single-address dialog, otherwise the book dialog; the first
        // result value must be the Integer address id.
        A.show(p->callback.setServiceCfg(new RTMPCfg((Integer) p[0])), sharedCfg.getAddressBookList().size() == 0 ? RTMPAddressDialog.class : RTMPAddressBookDialog.class, new Object[0]);
    }
}

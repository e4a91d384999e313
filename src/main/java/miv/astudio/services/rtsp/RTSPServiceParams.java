/*
 * Registers the RTSP output service by passing its name, config classes, service class, address
 * book dialog and two lists of video and audio MIME types to the base class. getServiceCfg opens a
 * dialog to pick or create an address and wraps the chosen id in a new RTSPCfg for the callback.
 */
package miv.astudio.services.rtsp;

import android.media.MediaFormat;

import miv.astudio.base.A;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.services.rtsp.cfg.RTSPAddressBookSharedCfg;
import miv.astudio.services.rtsp.cfg.RTSPCfg;
import miv.astudio.services.rtsp.ui.RTSPAddressBookDialog;
import miv.astudio.services.rtsp.ui.RTSPAddressDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class RTSPServiceParams extends ServiceParams {
    public RTSPServiceParams() {
        super("RTSP",
                RTSPCfg.class, RTSPAddressBookSharedCfg.class,
                RTSPService.class, RTSPAddressBookDialog.class,
                new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC},
                new String[] {MediaFormat.MIMETYPE_VIDEO_HEVC});
    }

    @Override
    public void getServiceCfg(ServiceParams.CallbackServiceCfgI callbackServiceCfgI) {
        RTSPAddressBookSharedCfg addressBookSharedCfg = (RTSPAddressBookSharedCfg)ServicesParams.getSharedCfg(RTSPAddressBookSharedCfg.class);
        // Without a registered shared address book the callback is never called.
        if( addressBookSharedCfg == null )
            return;
        // with an empty address book go straight to creating an address
        Class<? extends DialogFragmentEx> dlgClass = addressBookSharedCfg.getAddressBookList().size() == 0? RTSPAddressDialog.class:RTSPAddressBookDialog.class;
        // The dialog's result arrives as objects[0] and must be an Integer id, or the cast fails.
        A.show(objects -> {
            callbackServiceCfgI.setServiceCfg(new RTSPCfg((Integer)objects[0]));
        }, dlgClass);
    }
}

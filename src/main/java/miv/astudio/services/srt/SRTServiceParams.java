/*
 * Registers the SRT service with the app: its name, config classes, service class, settings dialog
 * and two MIME type lists. Outputs go through a tunnel output. To set the service up it opens an
 * address dialog and turns the chosen address id into an SRTCfg.
 */
package miv.astudio.services.srt;

import android.media.MediaFormat;

import miv.astudio.base.A;
import miv.astudio.core.output.OutputCfgI;
import miv.astudio.core.output.tunnel.OutputTunnelCfg;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.services.srt.cfg.SRTAddressBookSharedCfg;
import miv.astudio.services.srt.cfg.SRTCfg;
import miv.astudio.services.srt.ui.SRTAddressBookDialog;
import miv.astudio.services.srt.ui.SRTAddressDialog;

public class SRTServiceParams extends ServiceParams {

    public SRTServiceParams() {
        super("SRT",
                SRTCfg.class,
                SRTAddressBookSharedCfg.class,
                SRTService.class,
                SRTAddressBookDialog.class,
                new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC},
                new String[]{MediaFormat.MIMETYPE_VIDEO_HEVC}
                );
    }

    @Override
    public OutputCfgI getOutputCfg() {
        return new OutputTunnelCfg();
    }

    @Override
    public void getServiceCfg(CallbackServiceCfgI callback) {
        SRTAddressBookSharedCfg srtAddressBookSharedCfg = (SRTAddressBookSharedCfg) ServicesParams.getSharedCfg(SRTAddressBookSharedCfg.class);
        // Without the shared address book the callback is never called, so no settings are
        // created.
        if (srtAddressBookSharedCfg == null)
            return;
        A.show(objects -> {
            // The dialog returns the selected address id as the first result object.
            Integer srtAddressId = (Integer)objects[0];
            SRTCfg srtCfg = new SRTCfg(srtAddressId);
            callback.setServiceCfg(srtCfg);
        },
                srtAddressBookSharedCfg.getAddressBookList().size() == 0 ? SRTAddressDialog.class : SRTAddressBookDialog.class);
    }

}

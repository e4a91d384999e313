/*
 * Registers the YouTube output service with its config, service and settings dialog classes and
 * the video/avc and audio/mp4a-latm formats, and hands out a new config only after a YouTube API
 * check succeeds.
 */
package miv.astudio.services.youtube;

import java.util.concurrent.atomic.AtomicBoolean;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.services.youtube.ui.YoutubeSettingsDialog;
import miv.astudio.ui.dialogs.common.PleaseWaitDialog;

public class YoutubeServiceParams extends ServiceParams {
    public YoutubeServiceParams() {
        super("YouTube", YoutubeCfg.class, null, YoutubeService.class, YoutubeSettingsDialog.class, new String[] { "video/avc", "audio/mp4a-latm" }, null);
    }

    @Override
    public void getServiceCfg(ServiceParams.CallbackServiceCfgI callbackServiceCfg) {
        setEmail(new YoutubeCfg(), callbackServiceCfg);
    }

    @Override
    public void startService() {
        L.t(R.string.youtube_stream_starts);
    }

    @Override
    public void stopService() {
        L.t(R.string.youtube_stream_stopping);
    }

    /**
     * Shows a wait dialog tied to the AtomicBoolean, then runs checkAPI with an auth that has no
     * account, so the chooser opens and the chosen email goes into youtubeCfg; the config is
     * passed on only on success, and the flag is set in either case.
     */
    public void setEmail(YoutubeCfg youtubeCfg, ServiceParams.CallbackServiceCfgI callbackServiceCfg) {
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        A.show(PleaseWaitDialog.class, atomicBoolean, 60);
        YoutubeAPI.checkAPI(new YoutubeAuth(null, youtubeCfg::setEmail), errorStr -> {
            if (errorStr == null && callbackServiceCfg != null) callbackServiceCfg.setServiceCfg(youtubeCfg);
            atomicBoolean.set(true);
        });
    }

    @Override
    public long stopDelay() {
        return 5000;
    }
}

/*
 * Registers the recorder service under the name Recorder with its config, service and settings
 * dialog classes and two MIME type lists. It also supplies a new config, output buffer settings
 * and a reconnect timeout multiplier.
 */
package miv.astudio.services.recorder;

import android.Manifest;
import android.media.MediaFormat;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.core.output.buffer.OutputBufferCfg;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.utils.PermissionsRequester;

public class RecorderServiceParams extends ServiceParams {
    public RecorderServiceParams() {
        super("Recorder", RecorderCfg.class, null, RecorderService.class, RecorderSettingsDialog.class, new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}, new String[]{MediaFormat.MIMETYPE_VIDEO_HEVC});
    }

    @Override
    public void getServiceCfg(final CallbackServiceCfgI cb) {
        // The callback gets a config only when permissions are granted and RecorderTools returns
        // one. A null config shows a no-free-space message, and a denial only logs, so in both
        // cases the callback is never called.
        PermissionsRequester.check(p -> {
            if (p) {
                RecorderCfg cfg = RecorderTools.createRecorderCfg();
                if (cfg != null) {
                    cb.setServiceCfg(cfg);
                } else {
                    A.show(MessageBoxDialog.class, A.s(R.string.no_free_space));
                }
            } else {
                final String err = A.s(R.string.permission_denied);
                L.t(getDefName() + ": " + err);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    public OutputBufferCfg getOutputCfg() {
        OutputBufferCfg bufferCfg = new OutputBufferCfg();
        bufferCfg.setStartReduceDelayMs(5000);
        return bufferCfg;
    }

    @Override
    public int getReconnectTimeoutMult() {
        return 1000;
    }
}

/*
 * Creates the recorder stream and keeps a reference to it, so the service dialog can show the
 * current file's duration and getURL can return its path.
 */
package miv.astudio.services.recorder;

import miv.astudio.R;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.core.service.ServiceOutputStream;

public class RecorderService extends ServiceOutput {
    private RecorderOutputStream recorderOutputStream;

    @Override
    public ServiceOutputStream createServiceOutputStream() {
        recorderOutputStream = new RecorderOutputStream(this, getHandler());
        return recorderOutputStream;
    }

    @Override
    public SpannableSB additionDialogInfo() {
        if (recorderOutputStream != null) {
            final long ms = recorderOutputStream.getDurationMs();
            // Zero means no file is open, so no extra dialog info is shown.
            if (ms != 0) {
                SpannableSB info = new SpannableSB();
                info.head(R.string.file_duration);
                info.append(Utils.getTimeIntervalStr(ms));
                info.rn();
                return info;
            }
        }
        return null;
    }

    @Override
    public String getURL() {
        // Null before the first stream exists.
        return recorderOutputStream != null ? recorderOutputStream.getUrl() : null;
    }

}

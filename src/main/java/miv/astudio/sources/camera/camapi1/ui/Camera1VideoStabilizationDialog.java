/*
 * Shows a single checkbox for video stabilization, set from the live camera parameters. It writes
 * "true" or "false" under the stabilization key into the per-camera config and calls apply().
 */
package miv.astudio.sources.camera.camapi1.ui;

import android.hardware.Camera;

import miv.astudio.R;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.Camera1Tools;

public class Camera1VideoStabilizationDialog extends Camera1BaseDialog {
    @Override
    public void build() {
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        Camera1Cfg.CameraCfg cfg = getCameraCfg();
        if (params != null && cfg != null) {
            synchronized (params) {
                // The checkbox is built only when both the parameters and a config for the
                // selected camera exist; otherwise the dialog stays empty.
                addCheckBox(R.string.video_stabilization, params.getVideoStabilization(),
                        checked -> {
                            synchronized (Config.apply()) {
                                cfg.getParams().put(Camera1Tools.KEYS.KEY_VIDEO_STABILIZATION.getValue(), checked + "");
                            }
                            apply();
                        });
            }
        }

        buildSmallDialog();
    }
}

/*
 * Shows exposure compensation as a seek bar and, where supported, an auto exposure lock checkbox.
 * Both are read from the live camera parameters under their lock and written as strings into the
 * per-camera config, followed by apply().
 */
package miv.astudio.sources.camera.camapi1.ui;

import android.hardware.Camera;

import miv.astudio.R;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.Camera1Tools;

public class Camera1ExposureDialog extends Camera1BaseDialog {

    @Override
    public void build() {
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        Camera1Cfg.CameraCfg cfg = getCameraCfg();
        if (params != null && cfg != null) {
            synchronized (params) {
                int maxValue = params.getMaxExposureCompensation();
                // A maximum of 0 means the camera has no compensation, so no seek bar is added.
                if (maxValue != 0) {
                    int value = params.getExposureCompensation();
                    final int minValue = params.getMinExposureCompensation();
                    // The step is a float such as 0.5, which the cast truncates to 0, so stepReal
                    // falls back to 1.
                    final int step = (int) params.getExposureCompensationStep();
                    final int stepReal = step < 1 ? 1 : step;

                    addSmallTextView(R.string.exposure_compensation);
                    // With min -6, max 6, current 2 and stepReal 1, the bar has 12 steps and
                    // starts at 8; moving it to 8 stores (8 + -6) * 1 = 2.
                    addSeekBar((value - minValue) / stepReal, (maxValue - minValue) / stepReal,
                            progress -> {
                                synchronized (Config.apply()) {
                                    cfg.getParams().put(Camera1Tools.KEYS.KEY_EXPOSURE_COMPENSATION.getValue(), Integer.toString((progress + minValue) * stepReal));
                                }
                                apply();
                            });
                }

                if (params.isAutoExposureLockSupported()) {
                    addCheckBox(R.string.auto_exposure_lock, params.getAutoExposureLock(),
                            checked -> {
                                synchronized (Config.apply()) {
                                    cfg.getParams().put(Camera1Tools.KEYS.KEY_AUTO_EXPOSURE_LOCK.getValue(), checked + "");
                                }
                                apply();
                            });
                }
            }
        }

        buildSmallDialog();
    }
}

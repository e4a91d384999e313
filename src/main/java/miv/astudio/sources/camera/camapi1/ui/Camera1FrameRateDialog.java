/*
 * Lists the camera's supported preview frame rate ranges as radio buttons after an Auto entry. The
 * chosen position is saved in the per-camera fpsIndex, and apply() is called after each change.
 */
package miv.astudio.sources.camera.camapi1.ui;

import android.hardware.Camera;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;

public class Camera1FrameRateDialog extends Camera1BaseDialog {
    @Override
    public void build() {
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        if (params != null) {
            List<int[]> fpsRange;
            synchronized (params) {
                fpsRange = params.getSupportedPreviewFpsRange();
            }

            LinkedList<String> items = new LinkedList<>();
            items.add(A.s(R.string.auto));
            for (int[] range : fpsRange) {
                // Ranges are in frames per second times 1000, so {15000, 30000} shows as "15 - 30"
                // and {30000, 30000} as just "30".
                String label = Integer.toString(range[0] / 1000);
                if (range[0] != range[1]) {
                    label += (" - " + (range[1] / 1000));
                }

                items.add(label);
            }

            Camera1Cfg.CameraCfg cfg = getCameraCfg();
            if (cfg != null) {
                // Radio position 0 is Auto, so fpsIndex is shifted by one: -1 means Auto and 0
                // means the first listed range.
                addRadioList(items, cfg.fpsIndex + 1,
                        i -> {
                            synchronized (Config.apply()) {
                                cfg.fpsIndex = i - 1;
                            }
                            apply();
                        });
            }

            addSmallTextView(R.string.setting_may_ignore);
        }

        buildSmallDialog();
    }
}

/*
 * Shows the camera zoom as a seek bar over the indexes of the supported zoom ratios, with a
 * percentage label below it. The chosen index is stored under the zoom key in the per-camera
 * config, and apply() is called.
 */
package miv.astudio.sources.camera.camapi1.ui;

import android.hardware.Camera;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;

import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.Camera1Tools;

public class Camera1ZoomsDialog extends Camera1BaseDialog {
    /**
     * This is kept as a field so the seek bar callback can update the label, which is created
     * after the seek bar.
     */
    private TextView textView;

    @Override
    public void build() {
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        Camera1Cfg.CameraCfg cfg = getCameraCfg();
        if (params != null && cfg != null) {
            int value;
            List<Integer> list;
            synchronized (params) {
                value = params.getZoom();
                list = params.getZoomRatios();
            }

            // A zoom index saved in the config takes precedence over the camera's current one.
            if (cfg.getParams().containsKey(Camera1Tools.KEYS.KEY_ZOOM.getValue())) {
                value = Integer.parseInt(cfg.getParams().get(Camera1Tools.KEYS.KEY_ZOOM.getValue()));
            }

            addSeekBar(value, list.size() - 1, v -> {
                // Ratios are hundredths of the zoom factor, so a ratio of 200 shows as 200% for
                // 2x.
                textView.setText(list.get(v) + "%");
                synchronized (Config.apply()) {
                    cfg.getParams().put(Camera1Tools.KEYS.KEY_ZOOM.getValue(), Integer.toString(v));
                }
                apply();
            });

            textView = addSmallTextView(list.get(value) + "%");
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        buildSmallDialog();
    }
}

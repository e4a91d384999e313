/*
 * Lists the camera's supported preview sizes as "widthxheight" radio buttons after an Auto entry.
 * The chosen position is stored in the per-camera resIndex, and apply() is called after each
 * change.
 */
package miv.astudio.sources.camera.camapi1.ui;

import android.hardware.Camera;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.geometry.Size;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.Camera1Tools;

public class Camera1ResolutionDialog extends Camera1BaseDialog {
    @Override
    public void build() {
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        if (params != null) {
            List<Size> sizes;
            synchronized (params) {
                // The sizes are converted while the parameters lock is held; only the converted
                // list is used afterwards.
                sizes = Camera1Tools.convertResolutions(params.getSupportedPreviewSizes());
            }

            LinkedList<String> items = new LinkedList<>();
            items.add(A.s(R.string.auto));
            for (Size size : sizes) {
                items.add(size.getWidth() + "x" + size.getHeight());
            }

            Camera1Cfg.CameraCfg cfg = getCameraCfg();
            if (cfg != null) {
                // Position 0 is Auto, and resIndex stores the position minus one, so -1 means Auto
                // and 0 means the first size, for example 1920x1080 if it is listed first.
                addRadioList(items, cfg.resIndex + 1,
                        i -> {
                            synchronized (Config.apply()) {
                                cfg.resIndex = i - 1;
                            }
                            apply();
                        });
            }
        }

        buildSmallDialog();
    }
}

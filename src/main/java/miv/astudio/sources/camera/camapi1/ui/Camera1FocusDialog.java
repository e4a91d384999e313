/*
 * Offers the camera's supported focus modes in a spinner set to the current mode. The picked mode
 * string is stored under the focus mode key in the per-camera config before apply() is called.
 */
package miv.astudio.sources.camera.camapi1.ui;

import android.hardware.Camera;

import java.util.List;

import miv.astudio.R;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.Camera1Tools;
import miv.astudio.ui.dialogs.impl.DialogTools;

public class Camera1FocusDialog extends Camera1BaseDialog {
    @Override
    public void build() {
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        Camera1Cfg.CameraCfg cfg = getCameraCfg();
        if (params != null && cfg != null) {
            boolean unsupportedManualfocus = false;
            synchronized (params) {
                final String current = params.getFocusMode();
                final List<String> list = params.getSupportedFocusModes();
                // The flag is set when the camera reports at least one focus area; it is read
                // after the lock is released, to add a hint text.
                if (params.getMaxNumFocusAreas() > 0) {
                    unsupportedManualfocus = true;
                }

                // The callback index points into the same list the spinner was built from.
                addSpinner(DialogTools.findValueInList(current, list),
                        DialogTools.prettyPrintList(list), i -> {
                            synchronized (Config.apply()) {
                                cfg.getParams().put(Camera1Tools.KEYS.KEY_FOCUS_MODE.getValue(), list.get(i));
                            }
                            apply();
                        });
            }

            if (unsupportedManualfocus) {
                addSmallTextView(R.string.manual_focus_hint);
            }
        }

        buildSmallDialog();
    }
}

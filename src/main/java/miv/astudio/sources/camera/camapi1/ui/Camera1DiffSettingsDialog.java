/*
 * Builds one choice dialog for the camera parameter named by the string id in the dialog params:
 * scene mode, white balance, antibanding or color effect. The current value and the supported
 * values are read from the live camera parameters while holding their lock, and a spinner shows
 * them. A pick writes the chosen string under the matching key into the per-camera config, then
 * calls apply(). For white balance, an extra checkbox toggles the auto white balance lock when the
 * camera supports it.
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

public class Camera1DiffSettingsDialog extends Camera1BaseDialog {
    @Override
    public void build() {
        Camera.Parameters params = Camera1Impl.getCameraParameters();
        Camera1Cfg.CameraCfg cfg = getCameraCfg();
        if (params != null && cfg != null) {
            synchronized (params) {
                String currentValue;
                List<String> values;
                String key = null;
                // The id is the one CameraSettingsDialog passes for the items it does not map to a
                // dedicated dialog.
                switch (getParams().getInt()) {
                    case R.string.scene_mode: {
                        currentValue = params.getSceneMode();
                        values = params.getSupportedSceneModes();
                        key = Camera1Tools.KEYS.KEY_SCENE_MODE.getValue();
                        break;
                    }
                    case R.string.white_balance: {
                        currentValue = params.getWhiteBalance();
                        values = params.getSupportedWhiteBalance();
                        key = Camera1Tools.KEYS.KEY_WHITE_BALANCE.getValue();
                        break;
                    }
                    case R.string.antibanding: {
                        currentValue = params.getAntibanding();
                        values = params.getSupportedAntibanding();
                        key = Camera1Tools.KEYS.KEY_ANTIBANDING.getValue();
                        break;
                    }

                    case R.string.color_effects: {
                        currentValue = params.getColorEffect();
                        values = params.getSupportedColorEffects();
                        key = Camera1Tools.KEYS.KEY_EFFECT.getValue();
                        break;
                    }
                    default:
                        currentValue = null;
                        values = null;
                        break;
                }

                // The lambda needs an effectively final copy, because key is assigned inside the
                // switch.
                String realKey = key;
                // The spinner starts at the position of the current value in the supported list,
                // and the callback index picks the same position in values.
                addSpinner(DialogTools.findValueInList(currentValue, values), DialogTools.prettyPrintList(values),
                        which -> {
                            synchronized (Config.apply()) {
                                cfg.getParams().put(realKey, values.get(which));
                            }
                            apply();
                        });

                // This checkbox appears only for white balance and only if the camera supports the
                // lock; its state is stored as the text "true" or "false".
                if (getParams().getInt() == R.string.white_balance && params.isAutoWhiteBalanceLockSupported()) {
                    addCheckBox(R.string.auto_whitebalance_lock, params.getAutoWhiteBalanceLock(),
                            checked -> {
                                synchronized (Config.apply()) {
                                    cfg.getParams().put(Camera1Tools.KEYS.KEY_AUTO_WHITEBALANCE_LOCK.getValue(), checked + "");
                                }
                                apply();
                            });
                }
            }
        }

        buildSmallDialog();
    }
}

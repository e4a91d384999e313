/*
 * Base for the legacy camera settings dialogs: construction waits until the camera reports its
 * parameters, up to about one second, and getCameraCfg gives subclasses the stored settings of the
 * selected camera.
 */
package miv.astudio.sources.camera.camapi1.ui;

import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.DevCameraCfg;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.ui.dialogs.scene.SourceSettingsDialog;

public class Camera1BaseDialog extends SourceSettingsDialog {
    public Camera1BaseDialog() {
        // Polls up to 20 times at 50 ms each; if the parameters are still null afterwards,
        // subclasses see null and skip their controls.
        int loop = 0;
        while (Camera1Impl.getCameraParameters() == null && loop < 20) {
            //wait until camera ready...
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignore) {
            }

            loop++;
        }
    }

    public Camera1Cfg.CameraCfg getCameraCfg() {
        DevCameraCfg devCameraCfg = Config.getSourceCfg(DevCameraCfg.class);
        Camera1Cfg cfg = devCameraCfg.getCamera1Cfg();
        if (cfg == null) {
            return null;
        }

        return cfg.get(cfg.cameraIndex);
    }
}

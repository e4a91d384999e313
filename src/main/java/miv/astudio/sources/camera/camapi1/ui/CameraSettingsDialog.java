/*
 * Top-level settings dialog for the legacy camera source. It adds a mirrored selfie switch and
 * titles the selected camera as main or selfie based on its facing. It then lists only the
 * settings the live parameters support, each of which opens a sub-dialog. Those sub-dialogs share
 * the per-camera config from getCameraCfg, and a neutral Reset button restores it. Results
 * returned by sub-dialogs are passed on as this dialog's own result.
 */
package miv.astudio.sources.camera.camapi1.ui;

import android.hardware.Camera;
import android.view.Gravity;

import java.util.Arrays;
import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.DevCameraCfg;
import miv.astudio.sources.camera.camapi1.Camera1Cfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.Camera1Tools;

public class CameraSettingsDialog extends Camera1BaseDialog {
    @Override
    public void build() {
        super.build();
        DevCameraCfg cfg = Config.getSourceCfg(DevCameraCfg.class);
        // The mirror flag lives in the device camera config rather than per camera, and it is set
        // directly before apply().
        addSwitch(R.string.mirrored_selfie_camera, cfg.isMirroredSelfie(),
                checked -> {
                    cfg.setMirroredSelfie(checked);
                    apply();
                });

        addSpace();

        Camera1Cfg cam1Cfg = cfg.getCamera1Cfg();
        if (cam1Cfg != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The facing of the selected camera index decides the title; anything other than front
            // counts as main.
            Camera.getCameraInfo(cam1Cfg.cameraIndex, info);
            int title = R.string.main_camera;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                title = R.string.selfie_camera;
            }

            Camera.Parameters params = Camera1Impl.getCameraParameters();
            if (params != null) {
                // Frame rate and resolution are always offered; the rest depend on what the camera
                // reports.
                LinkedList<Integer> items = new LinkedList<>(Arrays.asList(
                        R.string.frame_rate,
                        R.string.resolution));

                synchronized (params) {
                    if (params.isZoomSupported()) {
                        items.add(R.string.zoom);
                    }

                    // Each list-based setting is offered only when isSupportedAndShow accepts its
                    // list of supported values.
                    if (Camera1Tools.isSupportedAndShow(params.getSupportedFocusModes())) {
                        items.add(R.string.focus);
                    }

                    if (Camera1Tools.isSupportedAndShow(params.getSupportedColorEffects())) {
                        items.add(R.string.color_effects);
                    }

                    if (Camera1Tools.isSupportedAndShow(params.getSupportedSceneModes())) {
                        items.add(R.string.scene_mode);
                    }

                    if (Camera1Tools.isSupportedAndShow(params.getSupportedWhiteBalance())) {
                        items.add(R.string.white_balance);
                    }

                    if (Camera1Tools.isSupportedAndShow(params.getSupportedAntibanding())) {
                        items.add(R.string.antibanding);
                    }

                    // Exposure is offered if either compensation or the auto exposure lock is
                    // available, which matches the two controls of Camera1ExposureDialog.
                    if (params.getMaxExposureCompensation() != 0 || params.isAutoExposureLockSupported()) {
                        items.add(R.string.exposure);
                    }

                    if (params.isVideoStabilizationSupported()) {
                        items.add(R.string.video_stabilization);
                    }
                }

                String cameraName = A.s(R.string.camera) + ": " + A.s(title);
                addTextView(cameraName).setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                // The items are string resource ids, and the callback receives the clicked id,
                // which selects the sub-dialog.
                addChoiceListView(items,
                        which -> {
                            switch (which) {
                                case R.string.zoom:
                                    show(Camera1ZoomsDialog.class);
                                    break;
                                case R.string.frame_rate:
                                    show(Camera1FrameRateDialog.class);
                                    break;
                                case R.string.resolution:
                                    show(Camera1ResolutionDialog.class);
                                    break;
                                case R.string.focus:
                                    show(Camera1FocusDialog.class);
                                    break;
                                case R.string.exposure:
                                    show(Camera1ExposureDialog.class);
                                    break;
                                case R.string.video_stabilization:
                                    show(Camera1VideoStabilizationDialog.class);
                                    break;
                                // The remaining ids (color effects, scene mode, white balance,
                                // antibanding) share one dialog, which reads the id from its
                                // params to choose which parameter to edit.
                                default:
                                    show(Camera1DiffSettingsDialog.class, which);
                                    break;
                            }
                        });
            }
        }

        // Reset clears the selected camera's stored settings while synchronized on Config.apply(),
        // then calls apply(); with no camera config, it only calls apply().
        setNeutral(R.string.reset).setCallback(() -> {
            synchronized (Config.apply()) {
                if (getCameraCfg() != null) {
                    getCameraCfg().reset();
                }
            }
            apply();
        });
    }

    @Override
    public void onResult(Class<?> owner, Object... data) {
        setResult(data);
    }
}

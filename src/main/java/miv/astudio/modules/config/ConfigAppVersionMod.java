/*
 * Tracks app version changes and migrates a loaded RootCfg. init() must run before processConfig:
 * it keeps the previous version only when it differs from "1.39" and otherwise sets it to null.
 * Null makes verToInt return -1, which turns off the version-gated steps. processConfig runs three
 * migration blocks, each in its own try, so a failure in one does not stop the others, and it
 * calls Config.apply() when the first two blocks report a change.
 */
package miv.astudio.modules.config;

import java.util.List;
import java.util.UUID;

import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.buffer.OutputBufferCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.services.rtmp.cfg.RTMPCfg;
import miv.astudio.sources.camera.DevCameraCfg;

public class ConfigAppVersionMod {
    private static final String TAG = "ConfigAppVersionMod";

    private static String prevAppVersion;

    public static void init() {
        prevAppVersion = Pref.getStr(P.APP_VER);
        if(!"1.39".equals(prevAppVersion)) {
            // On an install or upgrade the install id is created only once, and the current
            // version is stored and appended to a space-separated history.
            if(!Pref.is(P.INSTALL_ID))
                Pref.putStr(P.INSTALL_ID, UUID.randomUUID().toString());

            Pref.putStr(P.APP_VER, "1.39");
            Pref.putStr(P.APP_VER_HISTORY, Pref.getStr(P.APP_VER_HISTORY, "") + "1.39" + " ");
        } else
            prevAppVersion = null;
    }

    public static void processConfig(RootCfg rootCfg) {
        boolean needToSaveCfg = false;
        try {
            // A channel count of 0 is treated as unset and replaced with 2.
            if (rootCfg.getAudio() != null && rootCfg.getAudio().getChannelCount() == 0) {
                rootCfg.getAudio().setChannelCount(2);
                needToSaveCfg = true;
            }

            // If there is no shown task this throws; the catch below logs it and the remaining
            // service fixes are skipped.
            TaskCfg showTaskCfg = rootCfg.getShowTask();
            for (ServiceCfg serviceCfg : showTaskCfg.getServicesList()) {
                Object serviceCfgObj = serviceCfg.getServiceCustomCfg();
                // Matches RTMP services that still have id 0. Each gets a new id from the task,
                // and the encoder and buffer configs returned by the RTMPCfg clear methods are
                // attached to the ServiceCfg.
                if (serviceCfgObj instanceof RTMPCfg && serviceCfg.getId() == 0) {
                    serviceCfg.setId(showTaskCfg.getNewServiceId());

                    if (serviceCfg.getStreams().size() == 0) {
                        VideoEncoderCfg videoEncoderCfg = ((RTMPCfg) serviceCfgObj).clearVideoStreamCfg();
                        if (videoEncoderCfg != null) {
                            serviceCfg.addStream(videoEncoderCfg);
                            // The linked audio stream is added only together with a video stream
                            // and only when the service had no streams.
                            serviceCfg.addStream(new StreamLinkedCfg(0, "audio/mp4a-latm"));
                            needToSaveCfg = true;
                        }
                    }

                    OutputBufferCfg streamBufferCfg = ((RTMPCfg) serviceCfgObj).clearStreamBufferCfg();
                    if (streamBufferCfg != null) {
                        serviceCfg.setStreamBufferCfg(streamBufferCfg);
                        needToSaveCfg = true;
                    }
                }
            }
        } catch (Exception ex) {
            L.e(TAG, "processConfig1", ex);
        }

        try {
            int verHex = verToInt(prevAppVersion);
            // Example: a previous "1.30" gives 10030, which is at most 10032, so selfie mirroring
            // is turned off.
            if (verHex != -1 && verHex <= verToInt("1.32")) {
                DevCameraCfg cameraCfg = (DevCameraCfg) rootCfg.getSources().get(DevCameraCfg.class);
                if (cameraCfg != null) {
                    cameraCfg.setMirroredSelfie(false);
                    needToSaveCfg = true;
                }
            }
        } catch (Exception ex) {
            L.e(TAG, "processConfig2", ex);
        }

        try {
            int verHex = verToInt(prevAppVersion);
            if (verHex != -1 && verHex <= verToInt("1.35")) {
                // This block does not set needToSaveCfg, so its change is saved only if another
                // block triggers apply() or a later save happens.
                boolean muteAll = rootCfg.getShowTask().isMuteDel();

                List<SceneCfg> list = rootCfg.getScenes();
                for (SceneCfg sceneCfg : list) {
                    sceneCfg.getMicrophoneLevelCfg().setMute(muteAll);
                }
            }
        } catch (Exception ex) {
            L.e(TAG, "processConfig3", ex);
        }

        if(needToSaveCfg)
            Config.apply();
    }

    // "major.minor" -> major * 10000 + minor, -1 if missing or unparsable
    private static int verToInt(final String ver) {
        int verHex = -1;
        try {
            if (ver != null) {
                String[] arr = ver.split("\\.");
                // Minor parts are compared as numbers: "1.5" gives 10005, below "1.32" at 10032. A
                // version with no dot throws at arr[1] and returns -1.
                verHex = Integer.parseInt(arr[0]) * 10000 + Integer.parseInt(arr[1]);
            }
        } catch (Exception ex) {
            L.e(TAG, "verToInt", ex);
        }
        return verHex;
    }
}

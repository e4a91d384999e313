/*
 * Compile-time defaults for video size, frame rate, microphone and encoder limits, plus the
 * registries of source types, service parameter classes and module classes. Each SOURCE_PARAMS
 * entry pairs a type key with title and settings string ids, an implementation class and a
 * settings dialog class. Some entries also carry support predicates that are evaluated only when
 * called. MainActivity and MainService pass HANDLER_LOOPER to every MessagesHandler they create.
 */
package miv.astudio.base;

import android.os.Build;

import miv.astudio.R;
import miv.astudio.modules.Core;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.SystemInfo;
import miv.astudio.modules.billing.Billing;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.microphone.MicrophoneModule;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.Sources;
import miv.astudio.services.recorder.RecorderServiceParams;
import miv.astudio.services.rtmp.RTMPPublisherServiceParams;
import miv.astudio.services.rtsp.RTSPServiceParams;
import miv.astudio.services.srt.SRTServiceParams;
import miv.astudio.services.youtube.YoutubeServiceParams;
import miv.astudio.sources.camera.DevCameraCfg;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.sources.camera.camapi1.ui.CameraSettingsDialog;
import miv.astudio.sources.picture.PictureSource;
import miv.astudio.sources.picture.PictureSourceParams;
import miv.astudio.sources.picture.ui.PictureSettingsDialog;
import miv.astudio.sources.screen.ScreenCfg;
import miv.astudio.sources.screen.ScreenSettingsDialog;
import miv.astudio.sources.screen.ScreenSource;

public class AppConfig {
    public static final int VIDEO_DEF_WIDTH = 1280;
    public static final int VIDEO_DEF_HEIGHT = 720;
    /**
     * Frame rate is a double, so fractional defaults are possible.
     */
    public static final double VIDEO_DEF_FPS = 24;
    public static final double VIDEO_DEF_KEY_INTERVAL = 1;

    public static final boolean TEXTURE_BUFFER = true;
    public static final String WRITE_FOLDER = "AStudio";
    public final static String EMAIL = "contact@server.example";
    public final static String THANKS = "Jan Novak (jnovak) for the RTMP/RTSP library https://git.example/jnovak/rtmp-rtsp-stream-client-java\n" +
            "\n" +
            "Kim Lee (kimlee) for the ColorPickerView https://git.example/kimlee/ColorPickerView\n" +
            "\n" +
            "Sam Berg (sam.berg) for the Animation library https://git.example/samberg/APNG4Android\n" +
            "\n" +
            "OlaNordmann for the SRT wrapper https://git.example/OlaNordmann/srtdroid";

    /**
     * These keys are the first argument of the first two SourceParams entries below; the picture
     * entry uses a literal key instead.
     */
    public static final String TYPE_DEV_CAMERA = "dev_camera";
    public static final String TYPE_SCREEN = "screen";

    public static final String SRT_DEBUG_ADDRESS = "192.168.1.104";

    public static final String CONTROL_DEVIELOPER_SERVER_HOST = "192.168.1.3";
    public static final String CONTROL_PRODUCTION_SERVER_HOST = "server.example";

    /**
     * The screen entry reports itself supported only on API 23 (M) and above, and audio-capable
     * only on API 29 (Q) and above. These are lambdas, so the SDK check happens each time the
     * predicate is called, not when the array is built. The camera entry sets neither predicate.
     */
    public static final SourceParams[] SOURCE_PARAMS = new SourceParams[]{
            new SourceParams(TYPE_DEV_CAMERA,
                    R.string.device_cameras,
                    R.string.device_camera_settings,
                    Camera1Impl.class,
                    CameraSettingsDialog.class)
                    .setCfgGlobalClass(DevCameraCfg.class),

            new SourceParams(TYPE_SCREEN,
                    R.string.device_screen,
                    R.string.device_screen_settings,
                    ScreenSource.class,
                    ScreenSettingsDialog.class)
                    .setCfgGlobalClass(ScreenCfg.class)
                    .setSupported(() -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    .setAudioSupported(() -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q),

            new PictureSourceParams("picture",
                    R.string.picture,
                    R.string.picture_settings,
                    PictureSource.class,
                    PictureSettingsDialog.class)

    };
    public static final String APP_SIGN = "ASTUDIO";

    /**
     * Both arrays hold Class objects, not instances.
     */
    public static final Class<?>[] SERVICES = {
            YoutubeServiceParams.class,
            RTSPServiceParams.class,
            RTMPPublisherServiceParams.class,
            RecorderServiceParams.class,
            SRTServiceParams.class,
    };
    public static final Class<?>[] MODULES = {
            Config.class,
            GlBaseContext.class,
            SystemInfo.class,
            MicrophoneModule.class,
            Sources.class,
            Billing.class,
            Core.class,
    };
    public static final String[] SECURITY_SETTINCGS_KEYS = {"skey", "password", "name", "url", "user"};
    /**
     * Six names written as three pairs. The second pair begins with the second name of the first
     * pair, so the entries chain RTMPClientCfg to RTMPPublisherCfg to RTMPCfg, and separately
     * StreamBufferCfg to OutputBufferCfg.
     */
    public static final String[] RENAMED_CONFIG_CLASS = new String[]{
            "RTMPClientCfg", "RTMPPublisherCfg",
            "RTMPPublisherCfg", "RTMPCfg",
            "StreamBufferCfg", "OutputBufferCfg"};
    /**
     * The literal [DATE] token stays in this string as written.
     */
    public static final String STREAM_DEF_TITLE = "Live stream [DATE]";
    /**
     * Frame-rate bounds are boxed Double, so they unbox when compared with a primitive double.
     * Together with the two int limits they bound the encoder to 5.0–30.0 fps and at most 1920 by
     * 1080.
     */
    public static final Double MAXIMUM_ENCODER_FPS_FOR_OLD_SDK = 30.0;
    public static final Double MIMIMUM_ENCODER_FPS_FOR_OLD_SDK = 5.0;
    public static final int MAXIMUM_VIDEO_ENCODER_WIDTH_FOR_OLD_SDK = 1920;
    public static final int MAXIMUM_VIDEO_ENCODER_HEIGHT_FOR_OLD_SDK = 1080;
    /**
     * Passed as the third constructor argument of the MessagesHandler instances in MainActivity
     * and MainService.
     */
    public static final boolean HANDLER_LOOPER = false;
    public static final String[] DEF_DEBUG_DEVIE_IDS = {
            "6BG7-LMSV-WWV5",
            "FB4D-KJPT-KFHT",
            "09D9-5L42-4R8H",
            "P728-YERJ-07K7",
    };
    /**
     * Default microphone sample rate in hertz, stereo by default below.
     */
    public static final int MIC_DEF_RATE = 44100;
    public static final int MIC_DEF_SOURCE = 1;
    public static final boolean MIC_DEF_STEREO = true;

    /**
     * Built at call time through A.s, so the text follows the current locale and degrades to
     * "none" or the id as text if a resource lookup fails; it starts with a newline.
     */
    public static String getAdsSign() {
        return "\n" + A.s(R.string.created_by) + " " + A.s(R.string.app_name) + "\n" + "https://server.example/app";
    }

    public enum SKU_IDS {remove_watermark}
}

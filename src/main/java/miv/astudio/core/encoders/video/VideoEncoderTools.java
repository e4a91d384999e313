/*
 * Helpers that probe an Android MediaCodec encoder and fill in an encoder configuration.
 * `initEncoderCfg` picks the AVC Main profile when the chosen encoder lists it. It then checks
 * that pick with `testEncoderCfg`, which builds and frees a real codec. The remaining methods ask
 * the codec capabilities for frame-rate, size, alignment and support limits. On SDK levels below
 * Lollipop they return fixed fallback values instead.
 */
package miv.astudio.core.encoders.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Range;

import miv.astudio.base.AppConfig;
import miv.astudio.common.L;
import miv.astudio.core.encoders.CodecsInfo;

public class VideoEncoderTools {

    private static final String TAG = "VideoEncoderTools";
    /**
     * Only acts on API 23+ and for "video/avc". Any failure, including no matching encoder, is
     * logged and leaves cfg as it was.
     */
    public static void initEncoderCfg(VideoEncoderCfg cfg) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ("video/avc".equals(cfg.getMimeType())) {
                    MediaCodecInfo.CodecCapabilities caps = CodecsInfo.chooseEncoder(cfg.getMimeType()
                    ).getCapabilitiesForType(cfg.getMimeType());
                    // The index is 1-based because it is incremented before the check. With levels
                    // [Baseline, Main, High], Main gives 2, and 0 stays reserved for the default
                    // profile.
                    int profileIndex = 0;

                    if (null != caps.profileLevels && caps.profileLevels.length > 0) {
                        for (MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels) {
                            profileIndex++;
                            if (MediaCodecInfo.CodecProfileLevel.AVCProfileMain == profileLevel.profile) {
                                cfg.setProfileIndex(profileIndex);
                                break;
                            }
                        }
                    }
                    // The index is positive whenever profileLevels is non-empty, so the trial
                    // configuration runs even when no Main entry matched.
                    if (profileIndex > 0) {
                        // fall back to the default profile if the codec cannot be configured
                        if (!testEncoderCfg(cfg)) {
                            cfg.setProfileIndex(0);
                        }
                    }
                }
            }
        } catch (Exception err) {
            L.e(TAG, "initEncoderCfg", err);
        }
    }

    /**
     * Succeeds only if `configureCodec` returns without throwing. The codec is always released in
     * `finally`, so a probe holds no encoder afterwards.
     */
    public static boolean testEncoderCfg(VideoEncoderCfg cfg) {
        MediaCodec codec = null;
        try {
            codec = VideoEncoderImpl.configureCodec(cfg);
        } catch (Exception err) {
            return false;
        } finally {
            if (null != codec) {try {codec.release();} catch (Exception err) {}}
        }
        return true;
    }

    /**
     * Unlike the minimum variant this catches nothing, so errors from the capability query reach
     * the caller. A null range keeps the `AppConfig` fallback.
     */
    public static Double getMaximumFpsForResolution(VideoEncoderCfg cfg, MediaCodecInfo.CodecCapabilities capabilities) {
        Double maxFps = AppConfig.MAXIMUM_ENCODER_FPS_FOR_OLD_SDK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Range<Double> range = capabilities.getVideoCapabilities().getSupportedFrameRatesFor(cfg.getWidth(), cfg.getHeight());
            if (null != range) {
                maxFps = range.getUpper();
            }
        }
        return maxFps;
    }

    /**
     * Returns the lower bound of the supported rate range for cfg's size. Any exception is logged
     * and yields 1 fps.
     */
    public static Double getMiminumFpsForResolution(VideoEncoderCfg cfg, MediaCodecInfo.CodecCapabilities capabilities) {
        try {

            Double fps = AppConfig.MIMIMUM_ENCODER_FPS_FOR_OLD_SDK;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Range<Double> range = capabilities.getVideoCapabilities().getSupportedFrameRatesFor(cfg.getWidth(), cfg.getHeight());
                if (null != range) {
                    fps = range.getLower();
                }
            }
            return fps;
        } catch (Exception err){L.e(TAG, "getMiminumFpsForResolution", err);}
        // Reached only when the lookup above threw.
        return 1d;
    }

    public static Range<Integer> getWidthRangeForHeight(int height, MediaCodecInfo.CodecCapabilities capabilities) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return capabilities.getVideoCapabilities().getSupportedWidthsFor(height);
            }
        } catch (Exception err){}
        // Fallback used below Lollipop or when the codec rejects the given height.
        return new Range<>(96, 1920);
    }

    public static int getWidthAlignment(MediaCodecInfo.CodecCapabilities capabilities) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return capabilities.getVideoCapabilities().getWidthAlignment();
        }
        // Default alignment of 8 pixels when capabilities cannot be queried.
        return 8;
    }

    public static Range<Integer> getHeightRangeForWidth(int width, MediaCodecInfo.CodecCapabilities capabilities) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return capabilities.getVideoCapabilities().getSupportedHeightsFor(width);
            }
        } catch (Exception err){}
        // Fallback used below Lollipop or when the codec rejects the given width.
        return new Range<>(96, 1080);
    }

    public static int getHeightAlignment(MediaCodecInfo.CodecCapabilities capabilities) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return capabilities.getVideoCapabilities().getHeightAlignment();
        }
        return 8;
    }

    public static boolean areSizeAndRateSupported(int width, int height, double frameRate, MediaCodecInfo.CodecCapabilities capabilities) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return capabilities.getVideoCapabilities().areSizeAndRateSupported(width, height, frameRate);
            }
        } catch (Exception err) {}
        // Below Lollipop, or on any error, the size and rate are reported as supported.
        return true;
    }
}

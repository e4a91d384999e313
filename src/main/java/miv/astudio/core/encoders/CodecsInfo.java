/*
 * Queries the device's media codecs through MediaCodecList and narrows them by direction, MIME
 * type, hardware or software class and, for video encoders, Surface input. getAllCodecs feeds
 * every listing method. The hardware and software variants filter getAllEncoders or getAllDecoders
 * with isHardwareAccelerated or isSoftwareOnly, which fall back to name rules before API 29.
 * chooseEncoder combines these lists to pick one encoder. getCodecInfo formats a codec's
 * capabilities as multi-line text and names profiles and levels by reflection over
 * CodecProfileLevel constants.
 */
package miv.astudio.core.encoders;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.Utils;

public class CodecsInfo {

    /**
     * From API 29 the canonical name is returned, so an alias resolves to the codec it stands for.
     */
    public static String getCodecName(MediaCodecInfo info) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.getCanonicalName();
        } else {
            return info.getName();
        }
    }
    
    public static List<MediaCodecInfo> getAllCodecs() {
        final List<MediaCodecInfo> codecs = new ArrayList<>();
        // From API 21 a single ALL_CODECS list is read; older levels only offer the static
        // index-based calls.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecs.addAll(Arrays.asList(list.getCodecInfos()));
        } else {
            final int numCodecs = MediaCodecList.getCodecCount();

            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                codecs.add(info);
            }
        }
        return codecs;
    }

    /**
     * Keeps, in their original order, the entries of getAllEncoders for which
     * isHardwareAccelerated holds.
     */
    public static List<MediaCodecInfo> getAllHardwareEncoders(String mimeType) {
        final List<MediaCodecInfo> encoders = getAllEncoders(mimeType);
        final List<MediaCodecInfo> hwEncoders = new ArrayList<>();
        for(MediaCodecInfo info : encoders) {
            if(isHardwareAccelerated(info)) {
                hwEncoders.add(info);
            }
        }
        return hwEncoders;
    }

    public static List<MediaCodecInfo> getAllHardwareDecoders(String mimeType) {
        final List<MediaCodecInfo> decoders = getAllDecoders(mimeType);
        final List<MediaCodecInfo> hwDecoders = new ArrayList<>();
        for(MediaCodecInfo info : decoders) {
            if(isHardwareAccelerated(info)) {
                hwDecoders.add(info);
            }
        }
        return hwDecoders;
    }

    public static List<MediaCodecInfo> getAllEncoders(String mimeType) {
        return getAllEncoders(new String[]{mimeType});
    }

    /**
     * An encoder is taken at most once, on the first of its supported types that equals any
     * requested MIME type ignoring case. Audio types are accepted at once, video types only when
     * their color formats include COLOR_FormatSurface, and a type that is neither audio nor video
     * never qualifies.
     */
    public static List<MediaCodecInfo> getAllEncoders(String[] mimeTypes) {
        final List<MediaCodecInfo> codecs = new ArrayList<>();
        // Any exception while listing ends the scan and returns the encoders found so far.
        try {
            nextCodec:
            for (MediaCodecInfo info : getAllCodecs()) {
                if (!info.isEncoder()) {
                    continue;
                }
                final String[] types = info.getSupportedTypes();
                for (String type : types) {
                    for (String mimeType : mimeTypes) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            if (MimeTypes.isAudio(mimeType)) {
                                codecs.add(info);
                                continue nextCodec;
                            }
                            if (MimeTypes.isVideo(mimeType)) {
                                // video encoders must accept surface input
                                try {
                                    // A failure reading this codec's capabilities only skips this
                                    // type; the scan goes on.
                                    final MediaCodecInfo.CodecCapabilities cap
                                            = info.getCapabilitiesForType(mimeType);
                                    if (cap != null) {
                                        for (int c : cap.colorFormats) {
                                            if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                                                codecs.add(info);
                                                continue nextCodec;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return codecs;
    }

    /**
     * Unlike getAllEncoders, any type match is enough here: there is no Surface check and no
     * exception guard.
     */
    public static List<MediaCodecInfo> getAllDecoders(String mimeType) {
        final List<MediaCodecInfo> result = new ArrayList<>();
        final List<MediaCodecInfo> codecs = getAllCodecs();
        for(MediaCodecInfo info : codecs) {
            if (info.isEncoder()) {
                continue;
            }
            final String[] types = info.getSupportedTypes();
            for (String type : types) {
                if(type.equalsIgnoreCase(mimeType)) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * Below API 29 there is no platform flag, so every codec that the name rules do not class as
     * software only counts as hardware.
     */
    private static boolean isHardwareAccelerated(MediaCodecInfo info) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        } else {
            return !isSoftwareOnly(info);
        }
    }
    private static boolean isSoftwareOnly(MediaCodecInfo info) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        } else {
            // Names are lower-cased before matching. Names starting with arc. count as not
            // software only. Known software prefixes, omx.sec. names containing .sw., one listed
            // omx.qcom decoder, and any name outside the omx. and c2. families count as software
            // only.
            String name = info.getName().toLowerCase();

            if (name.startsWith("arc.")) {
                return false;
            }
            return name.startsWith("omx.google.")
                    || name.startsWith("omx.ffmpeg.")
                    || (name.startsWith("omx.sec.") && name.contains(".sw."))
                    || name.equals("omx.qcom.video.decoder.hevcswvdec")
                    || name.startsWith("c2.android.")
                    || name.startsWith("c2.google.")
                    || (!name.startsWith("omx.") && !name.startsWith("c2."));
        }
    }

    /**
     * Builds a map from int value to the set of name suffixes of those static int fields of cls
     * whose names start with prefix. A set is needed because several constants can share one
     * value. For example, with prefix AVC a field AVCProfileHigh stores the suffix ProfileHigh
     * under its value. Fields that cannot be read are skipped.
     */
    private static HashMap<Integer, HashSet<String>> getIntStaticFields(String prefix, Class<?> cls) {
        HashMap<Integer, HashSet<String>> is = new HashMap<>();
        for (final Field f : cls.getDeclaredFields()) {
            if (f.getName().startsWith(prefix) && f.getType() == int.class) {
                if (Modifier.isStatic(f.getModifiers())) {
                    try {
                        int value = f.getInt(null);
                        HashSet<String> strs = is.get(value);
                        if(strs == null) {
                            strs = new HashSet<>();
                            is.put(value, strs);
                        }
                        strs.add(f.getName().substring(prefix.length()));
                        is.put(value, strs);
                    } catch (IllegalAccessException ignore) {
                    }
                }
            }
        }
        return is;
    }

    /**
     * Keeps the encoders classed as software only. On API 29 and up both tests are separate
     * platform flags, so this list and the hardware list need not cover every encoder between
     * them.
     */
    public static List<MediaCodecInfo> getAllSoftwareEncoders(String mimeType) {
        List<MediaCodecInfo> encoders = getAllEncoders(mimeType);
        List<MediaCodecInfo> swEncoders = new ArrayList<>();
        for(MediaCodecInfo info : encoders) {
            if(isSoftwareOnly(info)) {
                swEncoders.add(info);
            }
        }
        return swEncoders;
    }

    /**
     * Looks up the suffixes stored for value and returns the first one starting with prefix, with
     * that prefix removed; for example, ProfileHigh with prefix Profile gives High. If several
     * match, HashSet order decides. With no match, the decimal value is returned.
     */
    private static String getVieldName(HashMap<Integer, HashSet<String>> is, int value, String prefix) {
        HashSet<String> strs = is.get(value);
        if(strs != null) {
            for(String str : strs) {
                if(str.startsWith(prefix)) {
                    return str.substring(prefix.length());
                }
            }
        }
        return Integer.toString(value);
    }
    /**
     * Turns each profile-level pair in cap into one localized line. The constant prefix is the
     * MIME subtype in upper case: video/avc gives AVC, while video/x-vnd.on2.vp8 gives
     * X-VND.ON2.VP8, whose 10-character X-VND.ON2. is then dropped to leave VP8. Values with no
     * matching constant show as numbers. Errors are logged and the lines built so far are
     * returned.
     */
    public static LinkedList<String> getProfileAndLevel(String mimeType, MediaCodecInfo.CodecCapabilities cap) {
        LinkedList<String> list = new LinkedList<>();
        try {
            if (cap.profileLevels != null) {
                if (cap.profileLevels.length > 0) {
                    String pip = mimeType.toUpperCase();
                    if(pip.contains("/")) {
                        pip = pip.substring(pip.indexOf("/")+1);
                    }
                    if (pip.startsWith("X-VND.ON2.")) {
                        pip = pip.substring(10);
                    }
                    final HashMap<Integer, HashSet<String>> strs = getIntStaticFields(pip, MediaCodecInfo.CodecProfileLevel.class);
                    for (MediaCodecInfo.CodecProfileLevel profileLevel : cap.profileLevels) {
                        String pro = getVieldName(strs, profileLevel.profile, "Profile");
                        String leve = getVieldName(strs, profileLevel.level, "Level");
                        String str = A.s(R.string.profile) + ": " + pro
                                + ", " + A.s(R.string.level) + ": " + leve;
                        list.add(str);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getProfileAndLevel", e);
        }
        return list;
    }

    /**
     * Builds a text report: identity lines first, then each supported type with its capabilities.
     * Each section is added only on API levels that provide it. A type yields video or audio
     * sections depending on which capability object is present, and both kinds use the Bitrate
     * range label.
     */
    public static String getCodecInfo(MediaCodecInfo info){
        final StringBuilder b = new StringBuilder();
        b.append("Name: " + info.getName() + "\n");
        b.append("Type: " + (info.isEncoder() ? "encoder" : "decoder") + "\n");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            b.append("Canonical name: " + info.getCanonicalName() + "\n");
            b.append("Hardware accelerated: " + info.isHardwareAccelerated() + "\n");
            b.append("Provided by device manufacturer: " + info.isVendor() + "\n");
            b.append("Is alias: " + info.isAlias() + "\n");
            b.append("Software only: " + info.isSoftwareOnly() + "\n");
        }
        String[] types = info.getSupportedTypes();
        for(String type : types) {
            b.append("Supported type: " + type + "\n");
            MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(type);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                b.append("   Max instances: " + cap.getMaxSupportedInstances() + "\n");
            }
            boolean surfaceSupported = false;
            // Surface support means COLOR_FormatSurface appears among the type's color formats,
            // the same test used when choosing encoders.
            for(int c : cap.colorFormats) {
                if(c == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                    surfaceSupported = true;
                    break;
                }
            }
            b.append("   Surface supported: " + surfaceSupported + "\n");
            LinkedList<String> pls = getProfileAndLevel(type, cap);
            if(pls.size() > 0) {
                b.append("   Profile and level:\n");
                for(String str : pls) {
                    b.append("      " + str +"\n");
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.VideoCapabilities videoCap = cap.getVideoCapabilities();
                if(videoCap != null) {
                    Range<Integer> bitrateRange = videoCap.getBitrateRange();
                    if(bitrateRange != null) {
                        b.append("   Bitrate range: " + Utils.getBandwidthStr(bitrateRange.getLower()) + " - " + Utils.getBandwidthStr(bitrateRange.getUpper()) + "\n");
                    }
                    Range<Integer> frameRateRange = videoCap.getSupportedFrameRates();
                    if(frameRateRange != null) {
                        b.append("   Frame rates: " + frameRateRange.getLower() + " - " + frameRateRange.getUpper() + "\n");
                    }
                    Range<Integer> widthRange = videoCap.getSupportedWidths();
                    if(widthRange != null) {
                        b.append("   Supported widths: " + widthRange.getLower() + " - " + widthRange.getUpper() + "\n");
                    }
                    Range<Integer> heightRange = videoCap.getSupportedHeights();
                    if(heightRange != null) {
                        b.append("   Supported heights: " + heightRange.getLower() + " - " + heightRange.getUpper() + "\n");
                    }
                    b.append("   Alignment width: " + videoCap.getWidthAlignment() + ", height: " + videoCap.getHeightAlignment() + "\n");
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.EncoderCapabilities encoderCapabilities =
                        cap.getEncoderCapabilities();
                if (encoderCapabilities != null) {
                    // These lines appear only when getEncoderCapabilities returns an object, which
                    // it does for encoders and not for decoders.
                    b.append("   CBR supported: " + encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR) + "\n");
                    b.append("   VBR supported: " + encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR) + "\n");
                    b.append("   CQ supported: " + encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ) + "\n");
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.AudioCapabilities audioCap = cap.getAudioCapabilities();
                if(audioCap != null) {
                    Range<Integer> bitrateRange = audioCap.getBitrateRange();
                    if(bitrateRange != null) {
                        b.append("   Bitrate range: " + Utils.getBandwidthStr(bitrateRange.getLower()) + " - " + Utils.getBandwidthStr(bitrateRange.getUpper()) + "\n");
                    }
                    audioCap.getMaxInputChannelCount();
                    b.append("   Channels supported: " + audioCap.getMaxInputChannelCount() + "\n");
                    int[] sams = audioCap.getSupportedSampleRates();
                    if(sams != null) {
                        b.append("   Supported sample rate: ");
                        for(int sam : sams) {
                            b.append(sam + " ");
                        }
                        b.append("\n");
                    }
                }
            }
        }
        return b.toString();
    }
    
    /**
     * Returns the first encoder in list order whose capabilities for mimeType include
     * COLOR_FormatSurface, or null if none does, so the caller's list order sets the priority.
     */
    private static MediaCodecInfo getFirstSurfaceSuppored(List<MediaCodecInfo> encoders, String mimeType) {
        for(MediaCodecInfo info : encoders) {
            MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mimeType);
            if (cap != null) {
                for (int c : cap.colorFormats) {
                    if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works like getFirstSurfaceSuppored but over several MIME types. Each encoder is added at
     * most once, on the first type for which it accepts Surface input, and list order is kept.
     */
    private static LinkedList<MediaCodecInfo> getSurfaceSuppored(List<MediaCodecInfo> encoders, String[] mimeTypes) {
        LinkedList<MediaCodecInfo> list = new LinkedList<>();
        nextEncoder:
        for(MediaCodecInfo info : encoders) {
            for(String mimeType : mimeTypes) {
                MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mimeType);
                if (cap != null) {
                    for (int c : cap.colorFormats) {
                        if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            list.add(info);
                            continue nextEncoder;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Tries hardware encoders first, then software-only ones, then every encoder, so a codec
     * classed as neither can still be chosen. Returns null when no encoder of the type accepts
     * Surface input.
     */
    public static MediaCodecInfo chooseEncoder(String mimeType) {
        MediaCodecInfo bestEncoder = getFirstSurfaceSuppored(getAllHardwareEncoders(mimeType), mimeType);
        if (bestEncoder == null) {
            bestEncoder = getFirstSurfaceSuppored(getAllSoftwareEncoders(mimeType), mimeType);
        }
        if (bestEncoder == null) {
            bestEncoder = getFirstSurfaceSuppored(getAllEncoders(mimeType), mimeType);
        }
        return bestEncoder;
    }

    /**
     * Log tag used by getProfileAndLevel.
     */
    private static final String TAG = "CodecUtil";
}

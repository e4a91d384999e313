package miv.astudio.core.encoders;

public class MimeTypes {
    public static boolean isAudio(String mimeType) {
        return mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType.startsWith("video/");
    }

    /**
     * Codec name shown to the user; an unknown type is shown as it is.
     */
    public static String getNameByType(String mimeType) {
        if ("video/avc".equals(mimeType)) return "H.264";
        if ("video/hevc".equals(mimeType)) return "H.265";
        if ("audio/mp4a-latm".equals(mimeType)) return "AAC";
        return mimeType;
    }
}

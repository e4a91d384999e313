package miv.astudio.services.rtmp.impl.rtmp;

/**
 * Byte constants. Compare as unsigned (value & 0xFF) to get 192 back.
 */
public class ProfileIop {
    public static final byte BASELINE = 0;
    public static final byte CONSTRAINED = (byte) 192;
}  // JAVA thiếu kiểu dữ liệu unsigned byte, -64 -> 192

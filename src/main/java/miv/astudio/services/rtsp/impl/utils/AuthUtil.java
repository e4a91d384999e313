package miv.astudio.services.rtsp.impl.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hash helper for HTTP/RTSP digest authentication (RFC 2617).
 */
public class AuthUtil {

    /**
     * MD5 of the UTF-8 bytes of text as 32 lowercase hex digits.
     */
    public static String getMd5Hash(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

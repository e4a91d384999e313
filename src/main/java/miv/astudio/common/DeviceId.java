/*
 * Derives a short, typable device code from the Android ID and checks codes that are typed back
 * in. getId hashes the ID to 11 base-34 characters and prefixes one check character computed from
 * them. It caches the result under P.DEVICE_ID, and later calls return the cached value. corretStr
 * and checkSum undo typing slips and verify that check character, while encode and decode convert
 * numbers to and from the same alphabet.
 */
package miv.astudio.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import miv.astudio.base.A;

public class DeviceId {
    private static final String TAG = "DeviceId";
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
    //34
    private static final int ALPHABET_BASE = ALPHABET.length();

    public static String getId() {
        if (Pref.is(P.DEVICE_ID))
            return Pref.getStr(P.DEVICE_ID);

        String longId = getLongId();
        // The check character is 11 plus each character code times the length, mod 34. For eleven
        // A characters that is 11 + 65*11*11 = 7876, remainder 22, which encodes as Y.
        int hash = 11;
        for (int i = 0; i < longId.length(); i++)
            hash += ((int)longId.charAt(i))*longId.length();
        hash %= ALPHABET_BASE;
        // Gives 12 code characters, grouped by dashes as one plus three, then four, then four.
        String devId = encode(hash) + longId.substring(0, 3) + "-"
                + longId.substring(3, 7) + "-" + longId.substring(7);
        Pref.putStr(P.DEVICE_ID, devId);
        return devId;
    }

    public static String corretStr(String str) {
        if (str == null || str.length() == 0) return null;
        str = str.trim().toUpperCase().replace('O', '0').replace('I', '1')
                .replace("-", "");
        for (int i = 0; i < str.length(); i++)
            if (!ALPHABET.contains("" + str.charAt(i))) return null;
        return str;
    }

    public static String normalization(String str) {
        str = corretStr(str);
        if (str == null) return null;
        // Regroups as 4-4-4; characters past the twelfth are dropped.
        str = str.substring(0, 4) + "-" + str.substring(4, 8) + "-"
                + str.substring(8, 12);
        return str;
    }

    public static boolean checkSum(String str) {
        str = corretStr(str);
        // Re-runs the getId hash over the last 11 characters and compares its encoding with the
        // first character.
        if (str == null || str.length() != 12) return false;
        String devId = str.substring(0, 1);
        str = str.substring(1);
        int hash = 11;
        for (int i = 0; i < str.length(); i++)
            hash += ((int)str.charAt(i))*str.length();
        hash %= ALPHABET_BASE;
        return devId.equals(encode(hash));
    }

    public static boolean isDeviceId(String id) {
        return Utils.equals(id, DeviceId.getId());
    }

    private static String getLongId() {
        String ID = null;

        try {
            // If reading the system ID throws, the first install time, or unknown, is hashed
            // instead.
            ID = Settings.Secure.getString(A.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            L.i(TAG, "getDeviceId", e);
            PackageInfo pi = null;
            try {
                pi = A.getInstance().getPackageManager().getPackageInfo(A.getInstance().
                        getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e1) { }
            if (pi == null)
                ID = "unknown";
            else
                ID = "" + pi.firstInstallTime;
        }
        return getShortPartHash(ID, 11);
    }

    public static String getShortPartHash(String str, int minLen) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(("4563g#@$6df2" + str).getBytes());
            for (int i = 0; i < 4; i++) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                byte[] bytes = md.digest();
                byteBuffer.put(bytes, 8 * i, 8);
                byteBuffer.flip();
                // Each pass turns 8 digest bytes into base-34 text; one long gives up to 13
                // characters, so the loop continues only while fewer than minLen have been
                // produced.
                sb.append(encode(byteBuffer.getLong()));
                if (sb.length() >= minLen)
                    return sb.toString().substring(0, minLen);
            }
        } catch (Exception e) {
            L.e(TAG, "SHA256", e);
        }
        // Pads with 0 up to minLen when fewer characters were produced, as after a hashing error.
        while (sb.length() < minLen)
            sb.append("0");
        return sb.toString();
    }

    public static long decode(String serverId) {
        long num = 0;
        try {
            int len = serverId.length();
            for (int i = 0; i < len; i++)
                num += ALPHABET.indexOf(serverId.charAt(i))*Math.pow(ALPHABET_BASE, (len - (i +1)));
        } catch (Exception e) {
            L.f(TAG, "AltPhysicalPath decodeId" + serverId, e);
        }
        return num;
    }

    public static String encode(long num) {
        if (num < 0) num *= -1;
        String encoded = "";
        try {
            // Zero encodes as A. For 35, the remainder 1 gives B and the quotient 1 gives B, so
            // the result is BB.
            if (num == 0) return "" + ALPHABET.charAt(0);
            while (num > 0) {
                encoded = ALPHABET.charAt((int) (num % ALPHABET_BASE)) + encoded;
                num = num / ALPHABET_BASE;
            }
        } catch (Exception e) {
            L.e(TAG, "encode", e);
        }
        return encoded;
    }

}

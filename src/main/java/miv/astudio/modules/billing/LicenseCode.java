/*
 * Generates and checks 16-character license codes tied to a SKU and optionally to a device id. The
 * first character encodes two flags plus one: bit 1 for a code valid for all SKUs and bit 2 for a
 * code not bound to a device. The next seven characters are a hash of the SKU, the random part and
 * the device id, and the last eight are a random part hashed from nanoTime. getSku rebuilds that
 * hash for each candidate SKU to find the one that fits.
 */
package miv.astudio.modules.billing;

import miv.astudio.base.AppConfig;
import miv.astudio.common.DeviceId;
import miv.astudio.common.Utils;

public class LicenseCode {
    public static final String SKU_ID_ALL = "all";
    /**
     * Compares characters 1–7 with a 7-character hash of the SKU, characters 8–15 and the device
     * id. A null deviceId is concatenated as "null".
     */
    private static boolean check(String code, String skuId, String deviceId) {
        String text = skuId + code.substring(8, 16) + deviceId;
        return Utils.equals(DeviceId.getShortPartHash(text, 7), code.substring(1, 8));
    }

    public static boolean checkSum(String code) {
        String textOld = DeviceId.corretStr(code);
        if ((textOld != null) && (textOld.length() == 16)) {
            // The leading character minus one must fall in 0–3, the range of the two flag bits.
            int sum = (int) DeviceId.decode(textOld.substring(0, 1)) - 1;
            if ((sum <= 3) && (sum >= 0)) {
                return true;
            }
        }
        return false;
    }

    public static String getSku(String code, String deviceId) {
        if (checkSum(code) == false) {
            return null;
        }
        int sum = (int) DeviceId.decode(code.substring(0, 1)) - 1;
        if ((sum & 2) != 0) {
            deviceId = null;
        }
        if ((sum & 1) != 0) {
            return check(code, SKU_ID_ALL, deviceId) ? SKU_ID_ALL : null;
        } else {
            for (AppConfig.SKU_IDS f : AppConfig.SKU_IDS.values()) {
                if (check(code, f.toString(), deviceId)) {
                    return f.toString();
                }
            }
        }
        return null;
    }

    public static String genCode(String skuId, String deviceId) {
        String text = System.nanoTime() + "";
        String text1 = DeviceId.getShortPartHash(text, 8);
        String text2 = DeviceId.getShortPartHash(skuId + text1 + deviceId, 7);
        // Example: SKU "all" with a null device gives flags 1 | 2 = 3, stored as "4".
        String data = ((skuId.equals(SKU_ID_ALL) ? 1 : 0) | ((deviceId == null) ? 2 : 0)) + 1 + "";
        // Produces 19 characters: the flag character and three hash characters, then four hash
        // characters, then the eight random characters split into 4 and 4, with dashes between the
        // groups.
        String code = DeviceId.encode(Integer.parseInt(data)) + text2.substring(0, 3) + "-" + text2.substring(3, 7)
                + "-" + text1.substring(0, 4) + "-" + text1.substring(4, 8);
        return code;
    }

    public static boolean checkCode(String licenseCode, String skuId) {
        String skuCode = LicenseCode.getSku(licenseCode, DeviceId.getId());
        if (skuCode == null) {
            return false;
        }
        // A null skuId accepts any valid code; otherwise a code for "all" also satisfies any SKU.
        if (skuId == null) {
            return true;
        }
        if ((Utils.equals(skuCode, skuId)) || (Utils.equals(skuCode, SKU_ID_ALL))) {
            return true;
        }
        return false;
    }

    public static String normalization(String code) {
        String text = DeviceId.corretStr(code);
        if (text == null) {
            return null;
        }
        // Regroups the text into four dash-separated blocks of four, which needs corretStr to
        // return at least 16 characters.
        return text.substring(0, 4) + "-" + text.substring(4, 8) + "-" + text.substring(8, 12)  + "-" + text.substring(12, 16);
    }
}

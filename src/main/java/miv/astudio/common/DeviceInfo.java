/*
 * Assembles a plain-text diagnostic report in sb: bracketed section captions followed by name:
 * value lines, all ended with CRLF. info fills the APP, DEVICE and PREF sections, each in its own
 * try, so a failure stops only the rest of that section. getInfo returns just these; getAll adds
 * the configuration as JSON, the L.getLogs text and the time taken. Static helpers read the device
 * name, camera parameters and the OpenGL ES version from two system services.
 */
package miv.astudio.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.core.gl.webrtc.EglBase14Impl;
import miv.astudio.modules.billing.Billing;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.camera.camapi1.Camera1Impl;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    /**
     * Never cleared, so each call to getInfo or getAll appends to whatever earlier calls left.
     */
    private StringBuilder sb = new StringBuilder();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());

    private void addSection(String caption) {
        // A blank line before each caption separates sections; trim in getInfo and getAll removes
        // the leading one.
        sb.append("\r\n");
        sb.append("[");
        sb.append(caption);
        sb.append("]");
        sb.append("\r\n");
    }

    private void addParam(String name, Object val) {
        // Null names or values, and values whose text is empty, produce no line at all.
        if ((val == null) || (name == null)) return;
        String str = val.toString();
        if (str.length() <= 0) return;
        sb.append(name);
        sb.append(": ");
        sb.append(str);
        sb.append("\r\n");
    }

    public static String getCamera() {
        String gson = "";
        Camera.Parameters cp = Camera1Impl.getCameraParameters();
        // Camera parameters flatten to key=value pairs split by semicolons; here they become one
        // pair per line, and no parameters give an empty string.
        if (cp != null)
            gson = cp.flatten().replace(';', '\n');
        return gson;
    }

    /**
     * Brand passed through Utils.setFirstCharUpperCase, then the model; getDeviceName adds the SDK
     * level in parentheses.
     */
    public static String getShortDeviceName() {
        return Utils.setFirstCharUpperCase(Build.BRAND) + " " + Build.MODEL;
    }

    public static String getDeviceName() {
        return getShortDeviceName() + "(" + Build.VERSION.SDK_INT + ")";
    }

    private void info() {
        try {
            addSection("APP");
            String theme = "";
            // If the Billing module or its license store is unavailable, the exception skips every
            // APP line after the caption.
            boolean pro = Modules.getModule(Billing.class).getLicenseStore().isPaid();
            if (pro) theme = " P";
            addParam("Version", "1.39");
            // A paid license appends P, giving 139 followed by two spaces and P.
            addParam("Version code", "139 " + theme);
            addParam("Versions", Pref.getStr(P.APP_VER_HISTORY));
            addParam("Install id", Pref.getStr(P.INSTALL_ID));

            addParam("Build type", "release");
            PackageInfo pi = A.getInstance().getPackageManager().getPackageInfo(A.getInstance().
                    getPackageName(), 0);
            addParam("First install time", dateFormat.format(new Date(pi.firstInstallTime)));
            addParam("Update time", dateFormat.format(new Date(pi.lastUpdateTime)));
            addParam("Language", Locale.getDefault().getLanguage());
            addParam("App id", "miv.astudio");
        } catch (Exception e) {
            L.i(TAG, "softSection", e);
        }

        try {
            addSection("DEVICE");
            addParam("Device id", DeviceId.getId());
            addParam("OS API Level", Build.VERSION.SDK_INT);
            addParam("OS Version", System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
            ActivityManager am = (ActivityManager) A.getInstance().
                    getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                android.os.Debug.MemoryInfo[] memInfo = am.
                        getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                if ((memInfo != null) && (memInfo.length > 0)) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // System RAM, given in bytes, is shown as whole megabytes.
                    addParam("Memory total", mi.totalMem / (1024 * 1024) + " Mb");

                    int memClass = am.getLargeMemoryClass();
                    addParam("Memory class", am.getLargeMemoryClass() + " Mb");

                    // PSS is reported in kilobytes: 153600 kB is 150 Mb, which against a 512 Mb
                    // large memory class prints 29%. A class of 0 prints no percentage.
                    int totalMem = memInfo[0].getTotalPss();
                    int memory = (int) totalMem / 1024;
                    String pc = memClass == 0 ? "" : "" + memory * 100 / memClass;
                    addParam("Memory used", memory + " Mb " + pc + "%");
                }
            }
            addParam("Device", Build.DEVICE);
            // Versions print as hex with the major number in the upper 16 bits, so 0x30002 means
            // 3.2.
            addParam("GLVersionActivity", "0x" +
                    Integer.toHexString(getGlVersionFromActivityManager(A.getInstance())));
            addParam("GLVersionPackage", "0x" +
                    Integer.toHexString(getGlVersionFromPackageManager(A.getInstance())));
            addParam("EGL14Supported",
                    EglBase14Impl.isEGL14Supported());
            addParam("Model (and Product)", Build.MODEL + " (" + Build.PRODUCT + ")");
            addParam("Release", Build.VERSION.RELEASE);
            addParam("Brand", Build.BRAND);
            addParam("Display", Build.DISPLAY);
            // Has its own try so a display failure does not skip the CPU and build lines that
            // follow.
            try {
                WindowManager wm = (WindowManager) A.getInstance().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    addParam("Resolution", metrics.widthPixels + "x" + metrics.heightPixels +
                            " " + metrics.densityDpi + "dp " + metrics.scaledDensity + "sl");
                }
            } catch (Exception e) {
                L.i(TAG, "display", e);
            }
            addParam("Cpu abi", Build.CPU_ABI);
            addParam("Cpu abi2", Build.CPU_ABI2);
            addParam("Hardware", Build.HARDWARE);
            addParam("Build Id", Build.ID);
            addParam("Manufacturer", Build.MANUFACTURER);
        } catch (Exception e) {
            L.i(TAG, "device", e);
        }

        try {
            addSection("PREF");
            // These six keys are passed to Pref.getAll, and every entry it returns becomes one
            // line.
            HashSet<String> except = new HashSet<>(Arrays.asList(P.CODES.toString(), P.DATA_CFG.toString(),
                    P.APP_VER_HISTORY.toString(), P.APP_VER.toString(),
                    P.INSTALL_ID.toString(), P.DEVICE_ID.toString()));
            for (Map.Entry<String, Object> entry : Pref.getAll(except).entrySet()) {
                addParam(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            L.i(TAG, "Pref", e);
        }
    }

    public String getInfo() {
        info();
        return sb.toString().trim();
    }

    /**
     * Zero from the system becomes 0x10000, meaning version 1.0; any exception leaves 0.
     */
    private static int getGlVersionFromActivityManager(Context context) {
        int ret = 0;
        try {
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            if (configurationInfo.reqGlEsVersion != 0)
                ret = configurationInfo.reqGlEsVersion;
            else
                ret = 0x10000;
        } catch (Exception e) {
            L.i(TAG, "getGlVersionFromActivityManager", e);
        }
        return ret;
    }

    public static int getGlVersionFromPackageManager(Context context) {
        int ret = 0;
        try {
            FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
            // Uses the first feature with a null name; if none exists, the result stays 0.
            if (featureInfos.length > 0)
                for (FeatureInfo featureInfo : featureInfos)
                    // Null feature name means this feature is the open gl es version feature.
                    if (featureInfo.name == null) {
                        if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED)
                            ret = featureInfo.reqGlEsVersion;
                        else
                            ret = 0x10000;
                        break;
                    }
        } catch (Exception e) {
            L.i(TAG, "getGlVersionFromPackageManager", e);
        }
        return ret;
    }

    public String getAll() {
        long stm = System.nanoTime();
        // Writes the same APP, DEVICE and PREF sections as getInfo before adding the extra ones.
        info();

        try {
            addSection("CONFIG");
            // The configuration JSON starts on its own line under the gson name.
            addParam("gson", "\r\n" +
                    Json.toJsonPretty(Modules.getModule(Config.class).getRootCfg()));
        } catch (Exception e) {
            L.i(TAG, "Config", e);
        }

        try {
            addSection("LOGS");
            addParam("list", "\r\n" + L.getLogs());
        } catch (Exception e) {
            L.i(TAG, "Logs", e);
        }
        long ftm = System.nanoTime();
        // Converts nanoseconds to milliseconds: 25,000,000 ns prints 25ms.
        sb.append("\r\nCreating  report time: " + (ftm - stm) / 1000000 + "ms.");
        return sb.toString().trim();
    }
}

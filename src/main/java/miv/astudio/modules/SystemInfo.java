/*
 * Module that samples battery, memory, CPU and network status once per second on a background
 * thread and caches each as a short display string. Each getter stamps its own read time and
 * returns the cached string. Update refreshes memory, CPU and network only while their getter was
 * called within the last five seconds, so nothing is sampled until something reads it, and a first
 * read returns null. The battery broadcast receiver is registered after the first battery read and
 * unregistered when the loop ends.
 */
package miv.astudio.modules;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;

import miv.astudio.base.A;
import miv.astudio.base.Module;
import miv.astudio.common.DeviceInfo;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.ThreadEx;

public class SystemInfo  extends Module implements Runnable {

    private static final String TAG = "SystemInfo";
    private static String deviceName = "";

    public static String getDeviceName() {
        return deviceName;
    }

    /**
     * Cached core count: 0 means not read yet, and a non-positive result is stored as 1 so the
     * per-core division never divides by zero.
     */
    private int numberOfCores;
    /**
     * Baselines from the previous CPU sample: its nanoTime, the system-wide total and busy ticks,
     * and this process's ticks.
     */
    private long tickBefore;
    private long totalBefore;
    private long workAMBefore;
    private long workBefore;

    /**
     * Each last*Tick holds the nanoTime of the latest getter call; 0 means never read.
     */
    private long lastBatteryTick = 0;
    private String battery = null;
    private BroadcastReceiver batteryReceiver = null;

    private long lastMemoryTick = 0;
    private String memory = null;
    private ActivityManager activityManager = null;

    private long lastCpuTick = 0;
    private String cpu = null;

    private long lastNetTick = 0;
    private String net = null;
    private ConnectivityManager connectivityManager = null;

    public SystemInfo() throws Exception {
        super(TAG);
        deviceName = DeviceInfo.getShortDeviceName();
    }

    private static final long UPDATE_INTERVAL = 5000000000L; // 5s

    private void update() {

        long time = System.nanoTime();

        // Registers once, and only after getBatteryInfo has been called; from then on the battery
        // value comes from the broadcast, not from this loop.
        if (batteryReceiver == null && lastBatteryTick != 0) {
            try {
                A.getInstance().registerReceiver(
                        batteryReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent batteryStatus) {

                                if (batteryStatus == null) return;

                                try {
                                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                    boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
                                    // Level scaled to a percentage. For example, level 45 with
                                    // scale 50 gives 4500 / 50 = 90, shown as "90%", with C
                                    // appended when the battery is charging or full.
                                    int levelScaled = (int) ((float) (batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                                    battery = levelScaled + "%" + (isCharging ? "C" : "");
                                } catch (Exception e) {
                                    L.e(TAG, "batteryReceiver", e);
                                }
                            }
                        },
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                );
            } catch (Exception e) {
                L.e(TAG, "bat", e);
            }
        }

        // Refreshes only while getMemoryInfo was called less than five seconds ago; the same gate
        // guards the CPU and network sections.
        if (lastMemoryTick != 0 && (time - lastMemoryTick < UPDATE_INTERVAL)) {

            try {
                if (activityManager == null)
                    activityManager = (ActivityManager)A.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    int mem = activityManager.getLargeMemoryClass();
                    int memUsed = 0;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Adds PSS (kilobytes scaled to bytes), native heap allocated bytes and
                        // Java heap in use, then shifts right by 20 to get megabytes.
                        memUsed = (int) (((Debug.getPss() * 1024) + Debug.getNativeHeapAllocatedSize() + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) >> 20);
                    } else {
                        Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                        if (memInfo != null && memInfo.length > 0) {
                            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                            activityManager.getMemoryInfo(info);
                            memUsed = memInfo[0].getTotalPss() / 1024;
                        }
                    }

                    // Percentage of the large heap limit in megabytes. For example, 128 MB used of
                    // 512 MB gives 25%; a zero reading keeps the previous value.
                    if (memUsed > 0)
                        memory = ((int) (memUsed * 100 / mem)) + "%";
                }
            } catch (Exception e) {
                L.e(TAG, "mem", e);
            }


        }

        if (lastCpuTick != 0 && (time - lastCpuTick < UPDATE_INTERVAL)) {

            BufferedReader reader = null;

            try {
                if (numberOfCores == 0) {
                    if ((numberOfCores = Utils.getNumberOfCores()) <= 0)
                        numberOfCores = 1;
                }
                long workAM;
                long total = 0, work = 0;

                // From Android O on, /proc/stat is not read, so total stays 0 and only the
                // per-process figure is used.
                reader = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        null : new BufferedReader(new FileReader("/proc/stat"));

                if (reader != null) {

                    String[] toks = reader.readLine().split("[ ]+", 9);

                    work = Long.parseLong(toks[1]) +    // user
                            Long.parseLong(toks[2]) +   // nice
                            Long.parseLong(toks[3]);    // system

                    total = work +
                            Long.parseLong(toks[4]) +   // idle
                            Long.parseLong(toks[5]) +   // iowait
                            Long.parseLong(toks[6]) +   // irq
                            Long.parseLong(toks[7]);    // softirq

                    reader.close();
                    reader = null;
                }

                reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/stat"));

                // The split limit of 18 leaves everything after field 16 in one unparsed token.
                String[] toks = reader.readLine().split("[ ]+", 18);

                workAM = Long.parseLong(toks[13]) +     // utime
                        Long.parseLong(toks[14]) +      // stime
                        Long.parseLong(toks[15]) +      // cutime
                        Long.parseLong(toks[16]);       // cstime

                // On the first sample the baseline is 0, so this is the lifetime count, but
                // time_diff is then 0 and the value is discarded.
                long workADiff = workAM - workAMBefore;
                workAMBefore = workAM;

                // elapsed whole seconds since the previous sample
                long time_diff = tickBefore == 0 ? 0 : (time - tickBefore) / 1000000000;
                int time_secs = 0;

                // Ticks per elapsed second per core. For example, 200 ticks over 2 s on 4 cores
                // gives 200 / 2 / 4 = 25; a gap under one second gives time_diff 0 and skips this
                // step.
                if (time_diff != 0)
                    time_secs = (int) (workADiff / time_diff / numberOfCores);

                tickBefore = time;

                int cpu0 = 0;
                // System-wide busy share since the previous sample. For example, 30 busy ticks out
                // of 120 total gives 25; on the first sample the baselines are 0, so the share
                // covers the time since boot.
                if (total != 0) {
                    long total_diff = total - totalBefore;
                    long work_diff = work - workBefore;
                    totalBefore = total;
                    workBefore = work;
                    if (total_diff != 0)
                        cpu0 = (int) (((work_diff) * 100) / total_diff);
                }
                // The per-process figure is used whenever it is non-zero; the system-wide figure
                // is only the fallback.
                cpu = (time_secs != 0 ? time_secs : cpu0) + "%";

            } catch (Exception e) {
                L.e(TAG, "cpu", e);
            } finally {
                // Closes whichever reader is still open after an exception; the /proc/stat reader
                // is nulled after its own close, so it is not closed twice.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }


        }

        if (lastNetTick != 0 && (time - lastNetTick < UPDATE_INTERVAL)) {

            try {
                if (connectivityManager == null)
                    connectivityManager = (ConnectivityManager)A.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null) {
                    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                    if (ni != null) {
                        String sni = ni.getTypeName();
                        if (sni != null) {
                            // With no active network, or with a null type name, the previous value
                            // is kept.
                            net = sni.toUpperCase();
                        }
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "net", e);
            }
        }
    }

    @Override
    public void run() {
        try {
            // The loop runs until workFlag clears or an exception reaches the catch below, then
            // falls through to unregister the receiver.
            while (workFlag) {
                update();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            L.e(TAG, "run", e);
        }
        try {
            if (batteryReceiver != null)
                A.getInstance().unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            L.e(TAG, "un bat", e);
        }
    }

    @Override
    public boolean open() throws Exception {
        // Returns true at once, before any sample exists.
        ThreadEx.start(TAG, this);
        return true;
    }

    /**
     * Each getter stamps the read time that keeps its value refreshing.
     */
    public String getBatteryInfo() {
        lastBatteryTick = System.nanoTime();
        return battery;
    }

    public String getMemoryInfo() {
        lastMemoryTick = System.nanoTime();
        return memory;
    }

    public String getCpuInfo() {
        lastCpuTick = System.nanoTime();
        return cpu;
    }

    public String getNetInfo() {
        lastNetTick = System.nanoTime();
        return net;
    }
}

/*
 * Static helpers for recording to storage. getStorageDirs finds the writable storage roots, keyed
 * "Int", "Ext" or "ExtN", and the other methods work on that map. Those methods choose the storage
 * with the most free space above a reserve, build recording paths, estimate file sizes, list a
 * service's recordings and free space by deleting the oldest ones. getFolder encodes task id and
 * service id into each file name so that getFilesForServices can match them later. A new file
 * carries the "_not_closed.mp4" suffix until waitAndRename replaces it with the duration.
 * checkAndClearStorages runs serialized on the class monitor.
 */
package miv.astudio.services.recorder;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.config.Config;

public class RecorderTools {

    private static final String TAG = "RecorderTools";
    /**
     * SimpleDateFormat instances are not thread-safe, so both shared formats are only used through
     * formatDate, which locks the instance.
     */
    private static final SimpleDateFormat dateFolder = new SimpleDateFormat("yyMMdd");
    private static final SimpleDateFormat timeFilename = new SimpleDateFormat("HHmmss");
    private final static String END_FILE_SUFFIX = "_not_closed.mp4";
    /**
     * These characters are removed from the service name before it becomes part of a file name;
     * spaces are turned into underscores first.
     */
    private static final String RESERVED_CHARS = "|\\?*<\":>+[]/'";
    public static final String INT_MEM = "Int";
    public static final String EXT_MEM = "Ext";
    public static final String ALL_MEM = "All";

    private static String formatDate(SimpleDateFormat format, Date d) {
        synchronized (format) {
            return format.format(d);
        }
    }

    /**
     * Maps a storage key to a display name: "Ext" gives the external label alone, "Ext1" gives the
     * label followed by "1", and any other key gives "Unknown".
     */
    public static String getName(String key) {
        if (key.equals(INT_MEM))
            return A.s(R.string.internal);
        if (key.equals(ALL_MEM))
            return A.s(R.string.all_storage);
        if (key.startsWith(EXT_MEM))
            return A.s(R.string.external) + key.substring(EXT_MEM.length());
        return "Unknown";
    }

    /**
     * App files dirs under the primary external storage become "Int"; the others become "Ext0",
     * "Ext1" and so on, and a single one is renamed "Ext". If no dir matched, the primary storage
     * itself becomes "Int". An exception returns whatever the map held at that point.
     */
    public static Map<String,File> getStorageDirs() {
        Map<String, File> storageDirs = new HashMap<>();
        try {
            boolean addInt = true;
            File primaryExtStorage = Environment.getExternalStorageDirectory();
            File[] files = ContextCompat.getExternalFilesDirs(A.getInstance().getApplicationContext(), null);
            int i = 0;
            for (File aFile : files) {
                if (aFile.getAbsolutePath().startsWith(primaryExtStorage.getAbsolutePath()) || aFile.getCanonicalPath().startsWith(primaryExtStorage.getCanonicalPath())) {
                    storageDirs.put(INT_MEM, aFile);
                    addInt = false;
                } else {
                    storageDirs.put(EXT_MEM + i, aFile);
                    i++;
                }
            }
            if (i == 1) { //Rename to EXT_MEM
                storageDirs.put(EXT_MEM, storageDirs.remove(EXT_MEM + 0));
            }
            if (addInt)
                storageDirs.put(INT_MEM, primaryExtStorage);

            Iterator<Map.Entry<String, File>> it = storageDirs.entrySet().iterator();
            // A path such as prefix + "/Android/data/<package>/files" is replaced by prefix +
            // "/AStudio", which is created if missing and used only if readable and writable.
            // Otherwise the original dir is kept if readable and writable; if not, the entry is
            // removed. Null values are left in place.
            String appDrive = "/Android/data/" + A.getInstance().getApplicationContext().getPackageName() + "/";
            while (it.hasNext()) {
                Map.Entry<String, File> pair = it.next();
                File value = pair.getValue();
                if (value != null) {
                    int idx = value.getAbsolutePath().indexOf(appDrive);
                    if (idx != -1) {
                        File newValue = new File(value.getAbsolutePath().substring(0, idx) + "/AStudio");
                        if (!newValue.exists()) {
                            newValue.mkdirs();
                        }
                        if (newValue.exists() && newValue.canWrite() && newValue.canRead()) {
                            pair.setValue(newValue);
                            continue;
                        }
                    }
                    if (value.exists() && value.canWrite() && value.canRead())
                        continue;
                    it.remove();
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getStorageDirs", e);
        }
        return storageDirs;
    }

    /**
     * usedStorage is a one-element out parameter that receives the chosen key. "All" is resolved
     * to the storage with the most room, and a missing or null key throws. The result is
     * storage/yyMMdd/HHmmss_taskId_serviceId_name_not_closed.mp4; fields 1 and 2 after splitting
     * the name on "_" are what getFilesForServices matches.
     */
    public static String getFolder(RecorderOutputStream os, String[] usedStorage) {
        Date d = new Date();
        Service service = os.getService();
        RecorderCfg recorderCfg = service.getServiceCustomCfg();
        usedStorage[0] = recorderCfg.getStorage();
        Map<String, File> storageDirs = RecorderTools.getStorageDirs();
        if (usedStorage[0].equals(ALL_MEM))
            usedStorage[0] = getMaxFreeSpaceStorage(storageDirs, recorderCfg);
        File sd = storageDirs.get(usedStorage[0]);
        if (sd == null)
            throw new RuntimeException("Storage not found");
        String folder = sd.getPath() + "/" +  formatDate(dateFolder, d);
        if (!new File(folder).exists()) {
            // A failed mkdirs is only logged; the path is returned anyway.
            if (!new File(folder).mkdirs())
                L.e(TAG, "mkdirs");
        }
        String sname = service.getServiceCfg().getName().replace(' ', '_');
        for (int i = 0; i < RESERVED_CHARS.length(); i++)
            sname = sname.replace(RESERVED_CHARS.charAt(i)+"", "");
        String path =  folder +  "/" + formatDate(timeFilename, d) + "_" +
                service.getTask().getId() + "_" + service.getServiceCfg().getId() + "_" +
                sname + END_FILE_SUFFIX;
        return path;
    }

    /**
     * Blocks in wait.waiting() before renaming. dur is in milliseconds and is shown in seconds
     * with spaces turned into underscores; the suffix is replaced by "_<duration>.mp4". On an
     * exception the unchanged path is returned.
     */
    public static String waitAndRename(RecorderWaitFileClose wait, String path, long dur) {
        try {
            wait.waiting();
            String durStr = Utils.getTimeIntervalStrShort(dur / 1000).replace(" ", "_");
            File newName = new File(path.replace(END_FILE_SUFFIX, "_" + durStr + ".mp4"));
            if (!new File(path).renameTo(newName))
                L.e(TAG, "renameTo");
            L.i(TAG, newName.getPath() + " " + Utils.getSizeStr(newName.length()));
            return newName.getPath();
        } catch (Exception e) {
            L.e(TAG, "wait&rename", e);
            return path;
        }
    }

    public static String getMaxFreeSpaceStorage(RecorderCfg recorderCfg) {
        return getMaxFreeSpaceStorage(RecorderTools.getStorageDirs(), recorderCfg);
    }
    /**
     * Returns the key whose free space minus its reserve is largest, counting only positive
     * results. It returns null when the map is empty or no storage has room above its reserve. A
     * configured reserve is converted from MB by shifting by 20, e.g. 500 becomes 524,288,000
     * bytes; 0 means each storage's automatic reserve.
     */
    public static String getMaxFreeSpaceStorage(Map<String, File> storageDirs, RecorderCfg recorderCfg) {
        String keyMaxFreeSpace = null;
        try {
            long leaveFreeMb = ((long) recorderCfg.getLeaveFreeMb()) << 20;
            long freeSpaceMax = 0;
            for (Map.Entry<String, File> storage : storageDirs.entrySet()) {
                long leaveFreeBytes = leaveFreeMb;
                if (leaveFreeBytes == 0)
                    leaveFreeBytes = getReserveFreeSpace(storage.getKey(), storage.getValue());
                long curFree = storage.getValue().getFreeSpace() - leaveFreeBytes;
                if (freeSpaceMax < curFree) {
                    freeSpaceMax = storage.getValue().getFreeSpace() - leaveFreeBytes;
                    keyMaxFreeSpace = storage.getKey();
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getMaxFreeSpaceStorage", e);
        }
        return keyMaxFreeSpace;
    }

    /**
     * Treats the summed video and audio bitrate as bits per second and multiplies it by the split
     * interval. For example, (2,000,000 + 128,000) × 10 min × 60 / 8 gives 159,600,000 bytes. A
     * split interval of 0 gives 0.
     */
    public static long calcFileSize(RecorderOutputStream os) {
        int br = (os.getVideoConfigData() != null ? os.getVideoConfigData().getBitrate() : 0) +
                (os.getAudioConfigData() != null ? os.getAudioConfigData().getBitrate() : 0);
        RecorderCfg cfg = os.getService().getServiceCustomCfg();
        return ((long)br) * cfg.getSplitIntervalMin() * 60 / 8 ;
    }

    /**
     * Returns a tenth of min(max(reserve, 10 MiB), max(estimated file size, 1 MiB)). For example,
     * a 200 MiB reserve and a 159,600,000-byte estimate give min(209,715,200, 159,600,000) / 10 =
     * 15,960,000. An estimate of 0 gives 1,048,576 / 10 = 104,857.
     */
    public static long getCheckWriteSizeInterval(RecorderOutputStream os, String curFilePath) {
        final int baseCount = 10;
        final long maxBase = 10 * 1024 * 1024;
        final long minBase = 1024 * 1024;
        RecorderCfg cfg = (RecorderCfg) os.getService().getServiceCustomCfg();
        long leaveFreeBytes = ((long) cfg.getLeaveFreeMb()) << 20;
        if (leaveFreeBytes == 0)
            leaveFreeBytes = getReserveFreeSpace(cfg.getStorage(), new File(curFilePath));
        long base = Math.min(Math.max(leaveFreeBytes, maxBase), Math.max(RecorderTools.calcFileSize(os), minBase));
        return base / baseCount;
    }

    /**
     * The fallback applies when the value is 0, unavailable or at most 100 MiB. "Int" then gets 5%
     * of the volume's total and any other key 1%, e.g. 320,000,000 bytes on a 32,000,000,000-byte
     * card.
     */
    public static long getReserveFreeSpace(String key, File file) {
        long lowBytes = 0;
        long total = file.getTotalSpace();
        boolean isInt = key.equals(INT_MEM);
        if (isInt) {
            try {
                // getStorageLowBytes is not public API, so it is called by reflection
                StorageManager sm = (StorageManager) (A.getInstance().getSystemService(Context.STORAGE_SERVICE));
                Object res = Utils.invokeMethod(sm, "getStorageLowBytes", new Class[]{File.class}, new Object[]{file});
                if (res != null) {
                    // For "Int" the reserve is twice the system low-storage threshold.
                    lowBytes = ((long) res) * 2;
                }
            } catch (Exception e) {
                L.e(TAG, "getReserveFreeSpace", e);
            }
        }
        final long okLimit = 100 * 1024 * 1024;
        if (lowBytes <= okLimit)
            lowBytes = total * (isInt ? 5 : 1) / 100;
        return lowBytes;
    }

    /**
     * Returns null when no storage has positive free space above its reserve, so callers must
     * handle a missing config.
     */
    public static RecorderCfg createRecorderCfg() {
        RecorderCfg recorderCfg = new RecorderCfg();
        String keyMaxFreeSpace = getMaxFreeSpaceStorage(recorderCfg);
        if (keyMaxFreeSpace == null)
            return null;
        recorderCfg.setStorage(keyMaxFreeSpace);
        return recorderCfg;
    }

    public static TreeMap<String, File> getFilesForService(Map<String, File> storageDirs, Service service) {
        HashSet<String> ids = new HashSet<>();
        // Ids have the form "taskId_serviceId", matching fields 1 and 2 of the names built by
        // getFolder.
        ids.add(service.getTask().getId() + "_" + service.getServiceCfg().getId());
        return getFilesForServices(storageDirs, ids);
    }

    /**
     * Scans two levels only: storage root, then its subfolders, then the files inside them; files
     * lying directly in the root are ignored. Keys are "folder/file_storageKey" in a TreeMap.
     * Because folders are yyMMdd and names start with HHmmss, ascending key order runs oldest
     * first within the same folder date.
     */
    private static TreeMap<String, File> getFilesForServices(Map<String, File> storageDirs, HashSet<String> ids) {
        TreeMap<String, File> res = new TreeMap<>();
        for (Map.Entry<String, File> storage : storageDirs.entrySet()) {
            try {
                File f1 = new File(storage.getValue().getPath());
                if (f1.exists()) {
                    if (f1.isDirectory()) {
                        File[] fl = f1.listFiles();
                        if (fl != null) {
                            if (fl.length > 0) {
                                for (File f : fl) {
                                    if (f.isDirectory()) {
                                        File[] up = f.listFiles();
                                        if (up == null)
                                            continue;
                                        int size = up.length;
                                        if (size > 0) {
                                            for (File bup : up) {
                                                try {
                                                    String[] n = bup.getName().split("_");
                                                    if ((n.length >= 3) && ids.contains(n[1] + "_" + n[2]))
                                                        res.put(f.getName() + "/" + bup.getName() + "_" + storage.getKey(), bup);
                                                } catch (Exception e2) {
                                                    L.e(TAG, "getFilesForService2", e2);
                                                }
                                            }
                                        } else {
                                            // As a side effect, empty date folders other than
                                            // today's are deleted.
                                            String path = f.getPath();
                                            if (!path.endsWith("/" + formatDate(dateFolder, new Date())))
                                                if (!f.delete())
                                                    L.e(TAG, "folder.delete");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "getFilesForService", e);
            }
        }
        return res;
    }

    /**
     * Measures free space and limits for the configured storage, or for every storage when it is
     * "All". It returns true once the target storage, meaning the requested one if measured and
     * else the configured one, has at least a fifth of the estimated file size above its limit.
     * For example, a 159,600,000-byte estimate needs 31,920,000 bytes.
     */
    public static boolean checkAndClearStorages(String storage, RecorderOutputStream os) {
        synchronized (RecorderTools.class) {
            RecorderCfg cfg = os.getService().getServiceCustomCfg();
            String storageOS = cfg.getStorage();
            long leaveFreeMb = ((long) cfg.getLeaveFreeMb()) << 20;
            Map<String, File> storageDirs = getStorageDirs();
            Map<String, Long> freeSpace = new HashMap<>();
            Map<String, Long> freeSpaceLimits = new HashMap<>();
            for (Map.Entry<String, File> stln : storageDirs.entrySet()) {
                if (storageOS.equals(ALL_MEM) || storageOS.equals(stln.getKey())) {
                    try {
                        freeSpaceLimits.put(stln.getKey(), leaveFreeMb == 0 ? getReserveFreeSpace(stln.getKey(), stln.getValue()) : leaveFreeMb);
                        freeSpace.put(stln.getKey(), stln.getValue().getFreeSpace());
                    } catch (Exception e) {
                        L.e(TAG, "clearStorages " + stln.getKey(), e);
                    }
                }
            }
            long fileSize = calcFileSize(os);
            long allotedSize = fileSize / 5;
            String keyFreeSpace = storage;
            if (keyFreeSpace == null || !freeSpace.containsKey(keyFreeSpace))
                keyFreeSpace = storageOS;
            TreeMap<String, File> removeFiles = null;
            while (true) {
                for (Map.Entry<String, Long> entry : freeSpace.entrySet()) {
                    if (keyFreeSpace.equals(entry.getKey())) {
                        Long freeLimit = freeSpaceLimits.get(entry.getKey());
                        if (entry.getValue() - freeLimit >= allotedSize)
                            return true;
                    }
                }
                // With "All", another storage having room for a whole file ends the check: true
                // when no storage was requested, false otherwise.
                if (storageOS.equals(ALL_MEM)) {
                    for (Map.Entry<String, Long> entry : freeSpace.entrySet()) {
                        if (!keyFreeSpace.equals(entry.getKey()))
                            if ((entry.getValue() - freeSpaceLimits.get(entry.getKey())) >= fileSize)
                                return storage == null;
                    }
                }

                // The delete list is built once and covers the recordings of every service, in
                // every task, that has delete-old set. If this service has delete-old off, it
                // returns false without deleting anything.
                if (removeFiles == null) {
                    if (cfg.isDeleteOld()) {
                        HashSet<String> ids = new HashSet<>();
                        for (TaskCfg taskCfg : ((Config) Modules.getModule(Config.class)).getRootCfg().getTasks()) {
                            for (ServiceCfg sl : taskCfg.getServicesList()) {
                                if (sl.getServiceCustomCfg() instanceof RecorderCfg) {
                                    RecorderCfg rc = sl.getServiceCustomCfg();
                                    if (rc.isDeleteOld())
                                        ids.add(taskCfg.getId() + "_" + sl.getId());
                                }
                            }
                        }
                        removeFiles = getFilesForServices(storageDirs, ids);
                    } else {
                        return false;
                    }
                }
                if (removeFiles.size() <= 0)
                    return false;
                {
                    // One file, the oldest, is taken per loop pass. Free-space figures are not
                    // measured again; each deleted file's length is added to its storage's count
                    // instead. The loop ends with false once the list is empty.
                    Map.Entry<String, File> el = removeFiles.pollFirstEntry();
                    if (el != null) {
                        try {
                            long rem = el.getValue().length();
                            // A file modified within the last 10,000 ms is not deleted but still
                            // leaves the list, so it is not tried again.
                            if ((System.currentTimeMillis() - el.getValue().lastModified()) > 10000 && el.getValue().delete()) {
                                String key = el.getKey().substring(el.getKey().lastIndexOf('_') + 1);
                                if (freeSpace.containsKey(key))
                                    freeSpace.put(key, freeSpace.get(key) + rem);
                            }
                        } catch (Exception e) {
                            L.e(TAG, "delete", e);
                        }
                    }
                }
            }
        }
    }

}

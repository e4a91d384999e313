/*
 * Stateless static helpers: device and memory queries, human-readable formatting of durations,
 * sizes, bandwidth, percentages and dates, hex conversion and SHA-256 hashing, stream and
 * ByteBuffer copying, and reflection lookups. Several catch errors and return a sentinel such as
 * -1, 1, null or a fallback string instead of throwing.
 */
package miv.astudio.common;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Debug;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import miv.astudio.base.A;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * From API 17 the runtime's processor count is used; earlier, the count comes from the sysfs
     * listing, and any failure there, including a null listing, falls back to 1.
     */
    public static int getNumberOfCores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        }
        int cores;
        try {
            // count the cpuN entries exposed by the kernel
            cores = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }).length;
        } catch (Exception e) {
            cores = 1;
        }
        return cores;
    }

    /**
     * Null and empty strings come back unchanged; otherwise only the first character is
     * upper-cased, so "abc" gives "Abc".
     */
    public static String setFirstCharUpperCase(String str) {
        return (str != null && str.length() > 0) ? str.substring(0, 1).toUpperCase() + str.substring(1) : str;
    }

    /**
     * Rounds to the nearest unit and switches unit at 180 of the smaller one: 200000 ms is 200
     * sec, and (200 + 30) / 60 = 3 gives "3 min", while 179 sec stays "179 sec".
     */
    public static String getTimeIntervalStrShort(long timeMs) {
        int timeSec = (int) (timeMs / 1000);
        if (timeSec < 180) {
            return timeSec + " sec";
        }

        int timeMin = (timeSec + 30) / 60;

        if (timeMin < 180) {
            return timeMin + " min";
        }

        int timeHour = (timeMin + 30) / 60;

        return timeHour + " hour";
    }

    /**
     * Above 10 s the millisecond part is dropped. Otherwise 2500 gives "2 sec. 500 ms.", 500 gives
     * "500 ms.", and 0 or exactly 1000 gives an empty string.
     */
    public static String getTimeIntervalStrMs(long timeMs) {
        if (timeMs > 10000) {
            return getTimeIntervalStr(timeMs);
        }

        return  ((timeMs > 1000) ? (getTimeIntervalStr(timeMs) + " "): "") +
                ((timeMs % 1000 > 0) ? (timeMs % 1000 + " ms.") : "");
    }

    /**
     * Shows at most two units and omits a zero lower one: 90000 ms gives "1 min. 30 sec."; 3725000
     * ms is 62 min 5 s, giving 1 hour and "2 min.", since seconds are dropped once hours are
     * reached.
     */
    public static String getTimeIntervalStr(long timeMs) {
        int timeSec = (int) (timeMs / 1000);
        int sec  = timeSec % 60;
        String secStr = sec + " sec.";

        if (timeSec < 60) {
            return secStr;
        }

        int timeMin  = timeSec / 60;
        int min = timeMin % 60;
        String minStr = min + " min.";

        if (timeMin < 60) {
            return minStr + ((sec > 0) ? (" " + secStr) : "");
        }

        int timeHour = timeMin / 60;

        return timeHour + " hour " + ((min > 0) ? (" " + minStr): "");
    }

    public static String getBandwidthMbInSStr(double mbInS) {
        return String.format(java.util.Locale.getDefault(),"%.02f", mbInS) + " Mbps";
    }

    /**
     * Binary units, with one decimal from Mbps up. The divisor 1024 / 10 is integer 102, so the
     * quotient counts tenths: 2000000 / (102 * 1024) = 19, shown as "1.9 Mbps". Each branch's
     * lower bound keeps that quotient at two or more digits, so the split always leaves a leading
     * digit. A negative rate gets a "-" prefix and is formatted as positive.
     */
    public static String getBandwidthStr(long bInS) {
        String retString = "";
        if (bInS < 0) {
            retString = "-";
            bInS  *= -1;
        }
        if (bInS < 1024) {
            return retString + bInS + " bps";
        } else if (bInS < 1024 * 1024) {
            return retString + (bInS / 1024) + " Kbps";
        } else if (bInS < 1024 * 1024 * 1024) {
            String bIn10mbInSStr = "" + (bInS / (1024 / 10 * 1024));
            String mbInSStr = bIn10mbInSStr.substring(0, bIn10mbInSStr.length() - 1) + "." + bIn10mbInSStr.substring(bIn10mbInSStr.length() - 1);
            return retString + mbInSStr + " Mbps";
        } else {
            String bIn10mbInSStr = "" + (bInS / (1024 / 10 * 1024 * 1024));
            String mbInSStr = bIn10mbInSStr.substring(0, bIn10mbInSStr.length() - 1) + "." + bIn10mbInSStr.substring(bIn10mbInSStr.length() - 1);
            return retString + mbInSStr + " Gbps";
        }
    }

    /**
     * Same tenths scheme as getBandwidthStr, but kilobytes also get one decimal: 1536 / 102 = 15,
     * shown as "1.5 Kb".
     */
    public static String getSizeStr(long bSize) {
        String retString = "";
        if (bSize < 0) {
            retString = "-";
            bSize  *= -1;
        }
        if (bSize < 1024) {
            return retString + bSize + " b";
        } else if (bSize < 1024 * 1024) {
            String bIn10kb = "" + (bSize / (1024 / 10));
            String bIn10kbStr = bIn10kb.substring(0, bIn10kb.length() - 1) + "." + bIn10kb.substring(bIn10kb.length() - 1);
            return retString + bIn10kbStr + " Kb";
        } else if (bSize < 1024 * 1024 * 1024) {
            String bIn10mb = "" + (bSize / (1024 / 10 * 1024));
            String mbStr = bIn10mb.substring(0, bIn10mb.length() - 1) + "." + bIn10mb.substring(bIn10mb.length() - 1);
            return retString + mbStr + " Mb";
        } else {
            String bIn10mb = "" + (bSize / (1024 / 10 * 1024 * 1024));
            String mbStr = bIn10mb.substring(0, bIn10mb.length() - 1) + "." + bIn10mb.substring(bIn10mb.length() - 1);
            return retString + mbStr + " Gb";
        }
    }

    /**
     * Hashes the UTF-8 bytes of text and returns the 32-byte digest in the grouped hex form of
     * bytes2hex.
     */
    public static String SHA256Str(String text) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes(StandardCharsets.UTF_8));

        } catch(Exception e) {
            L.e(TAG, "SHA256", e);
        }

        return bytes2hex(md.digest());
    }

    public static String bytes2hex(byte[] data) {
        return bytes2hex(data, 0, data.length);
    }

    /**
     * Lower-case two-digit hex for length bytes from off, with length clamped to the bytes
     * present. A space follows every fourth byte and " - " every sixteenth, never after the last,
     * so 8 bytes print as "00112233 44556677".
     */
    public static String bytes2hex(byte[] data, int off, int length) {
        if (length > data.length - off) {
            length = data.length - off;
        }

        StringBuffer sb = new StringBuffer();

        for(int i = off; i < data.length; i++)
        {
            if (i >= off + length) {
                break;
            }

            String hex = Integer.toHexString(0xFF & data[i]);
            if(hex.length() == 1)
            {
                sb.append("0");
            }
            sb.append(hex);

            if (i != off && (i + 1) < off + length) {

                int len = i - off;

                if ((len & 0xF) == 0xF) {
                    sb.append(" - ");
                }
                else if ((len & 0x3) == 3) {
                    sb.append(' ');
                }
            }

        }
        return sb.toString();
    }

    /**
     * Parses pairs of hex digits; an odd trailing character is ignored, and a pair that is not hex
     * throws NumberFormatException.
     */
    public static byte[] hex2bytes(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            data[i] = (byte) Integer.parseInt(s.substring(pos, pos + 2), 16);
        }
        return data;
    }

    /**
     * Capitalises the model and prefixes the manufacturer unless the model already contains it,
     * ignoring case; when either build field is null the capitalised model alone is returned.
     */
    public static String getDeviceName() {
        String model = Build.MODEL;

        if (model != null && model.length() > 0) {
            model = model.substring(0, 1).toUpperCase() + model.substring(1);
        }

        if (Build.MODEL == null || Build.MANUFACTURER == null) {
            return model;
        }

        if (Build.MODEL.toLowerCase().contains(Build.MANUFACTURER.toLowerCase())) {
            return model;
        }

        model   = Build.MANUFACTURER + " " + model;

        return model.substring(0, 1).toUpperCase() + model.substring(1);
    }

    public static Object invokeMethod(Object object, String methodName) {
        return invokeMethod(object, methodName, null, null);
    }

    /**
     * Calls a public method found by name and parameter types, null meaning none, and returns its
     * result; any failure, such as a missing method or an exception thrown inside it, returns
     * null, the same as a void method or one that returns null.
     */
    public static Object invokeMethod(Object object, String methodName, Class[] argTypes,
                                      Object[] args) {
        try {
            Method method = object.getClass().getMethod(methodName, argTypes);
            Object result = method.invoke(object, args);
            return result;
        } catch (Exception ex) {
        }
        return null;
    }

    public static void readFully(InputStream inputStream, byte[] buffer) throws IOException {
        readFully(inputStream, buffer, 0, buffer.length);
    }

    /**
     * Loops because a single read may return fewer bytes than asked; it returns only once exactly
     * length bytes are stored at offset, and end of stream first raises EOFException with the
     * bytes read so far left in buffer.
     */
    public static void readFully(InputStream inputStream, byte[] buffer, int offset, int length) throws IOException {
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }
        int count = 0;
        while (count < length) {
            int n = inputStream.read(buffer, offset + count, length - count);
            if (n < 0) {
                throw new EOFException();
            }
            count += n;
        }
    }

    /**
     * Copies the bytes between the source's position and limit into a new heap buffer set to
     * position 0 and ready to read; working on a duplicate leaves the source's position unchanged.
     */
    public static ByteBuffer cloneDataByteBuffer(ByteBuffer buffer) {
        ByteBuffer dup = buffer.duplicate();
        ByteBuffer opy = ByteBuffer.allocate(dup.remaining());
        opy.put(dup);
        ((Buffer) opy).flip();
        return opy;
    }

    /**
     * Copies the four fields into a new instance, so later changes to src do not affect the copy.
     */
    public static MediaCodec.BufferInfo cloneBufferInfo(MediaCodec.BufferInfo src) {

        MediaCodec.BufferInfo bInfo = new MediaCodec.BufferInfo();

        bInfo.set(src.offset,
                src.size,
                src.presentationTimeUs,
                src.flags);
        return bInfo;
    }

    /**
     * Two nulls are equal and one null is not; otherwise the remaining bytes from each position to
     * its limit are compared, so equal content at different offsets counts as equal.
     */
    public static boolean compareByteBuffer(ByteBuffer b1, ByteBuffer b2){

        if (b1 == null && b2 == null) {
            return true;
        }

        if (b1 == null || b2 == null) {
            return false;
        }

        b1 = b1.duplicate();
        b2 = b2.duplicate();

        return b1.compareTo(b2) == 0;
    }

    /**
     * Estimates bytes left for this process: the large-heap class in MB times 1024 gives KB, minus
     * the process's total PSS in KB, then times 1024. With 512 MB and 100000 KB in use: (524288 -
     * 100000) * 1024 = 434470912. A negative result, a missing service or any exception gives -1.
     */
    public static long getFreeMemory() {
        try {
            ActivityManager am = (ActivityManager) A.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

            if (am != null) {

                Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[] {android.os.Process.myPid()});

                if (memInfo != null && memInfo.length > 0) {
                    int freeMem = am.getLargeMemoryClass() * 1024 - memInfo[0].getTotalPss();

                    freeMem *= 1024;
                    if (freeMem >= 0) {
                        return freeMem;
                    }
                }
            }

        } catch (Exception e) {
            L.e(TAG, "getFreeMemory", e);
        }

        return -1;
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null first argument never equals a
     * non-null one.
     */
    public static boolean equals(Object o1, Object o2) {
        return (o1 == o2) || (o1 != null && o1.equals(o2));
    }

    private static final Set<Class<?>> eqSet =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * Searches clazz's declared fields for one whose static value equals value and returns
     * "NAME(value)"; instance fields throw NullPointerException on get(null) and inaccessible ones
     * IllegalAccessException, and both are skipped. No match gives " UNKNOWN(value)".
     */
    public static String getFieldNameByValue(Class<?> clazz, Object value) {
        try {
            for (Field field: clazz.getDeclaredFields()) {
                try {
                    if (equals(value, field.get(null))) {
                        return field.getName() + "(" + value + ")";
                    }

                } catch (IllegalAccessException | NullPointerException e) {
                }
            }
        } catch (Exception ex) {
        }
        return " UNKNOWN(" + value + ")";
    }

    /**
     * API 26 and later use the locale's short date-time style; older versions use a fixed
     * day.month.year, 24-hour pattern.
     */
    public static String getShortLocaleDate() {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).format(LocalDateTime.now());
        } else {
            return new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).format(new Date());
        }
    }

    /**
     * Reads the raw resource byte by byte and decodes it with the platform default charset; an
     * IOException returns null.
     */
    public static String getStringFromRaw(int id) {
        try {
            InputStream is = A.getInstance().getResources().openRawResource(id);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                byteStream.write(i);
                i = is.read();
            }
            String retString = byteStream.toString();
            is.close();
            return retString;

        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Prefers the message, falling back to toString() when there is none.
     */
    public static String excStr(Exception e) {
        if (e == null) {
            return "NULL Exception";
        }
        return (e.getMessage() != null) ? e.getMessage() : e.toString();
    }

    /**
     * value * 100 / total as a locale-formatted two-decimal string: 1 of 3 gives "33.33 %"; a zero
     * total or a zero result gives "0 %".
     */
    public static String getPercentStr(long total, long value) {
        double percent = (total == 0) ? 0 : (double) (value * 100) / total;
        return percent == 0 ? "0 %" : String.format(Locale.getDefault(), "%.02f", percent) + " %";
    }

    /**
     * Any parse failure, including null input, returns -1, so a real "-1" cannot be told apart
     * from an error.
     */
    public static int toInt(String int_str) {
        try {
            int int_res = Integer.parseInt(int_str);
            return int_res;
        } catch (Exception e) {
            return -1;
        }
    }
}

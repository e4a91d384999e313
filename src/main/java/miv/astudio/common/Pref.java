/*
 * Wraps one private SharedPreferences file named "pref" behind static getters and setters keyed by
 * P values, whose toString() is the stored name. Overloads taking an index append it to that name,
 * giving one entry per item. Some entries hold JSON text: an array kept as a most-recent-first
 * list, or an object used as a small map, each rewritten whole on every change. init must run
 * first, since every other method reads the static field it sets.
 */
package miv.astudio.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pref {
    private static final String TAG = "Pref";

    /**
     * Null until init runs; every method then shares this one instance.
     */
    private static SharedPreferences pref;

    public static void init(Context context) {
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getInstance() {
        return pref;
    }

    public static String getStr(P key) {
        return pref.getString(key.toString(), null);
    }

    public static String getStr(P key, String def) {
        return pref.getString(key.toString(), def);
    }

    public static void putStr(P key, String value) {
        pref.edit().putString(key.toString(), value).apply();
    }

    /**
     * The stored name is key.toString() followed directly by index with no separator; the put,
     * remove and is overloads that take an index build it the same way.
     */
    public static String getStr(P key, String index, String def) {
        return pref.getString(key.toString() + index, def);
    }

    public static void putStr(P key, String index, String value) {
        pref.edit().putString(key.toString() + index, value).apply();
    }

    /**
     * Returns the JSON array under key as strings, newest first as written by putValueStringStack;
     * a missing entry or unparsable JSON gives an empty array, the latter also logged.
     */
    public static String[] getStringStack(P key) {
        try {
            String arrayJsonStr = getStr(key);
            if (arrayJsonStr != null) {
                JSONArray array = new JSONArray(arrayJsonStr);
                int size = array.length();
                String [] retArr = new String [size];
                for (int i = 0 ; i < size; i++) {
                    retArr[i] = array.optString(i);
                }
                return retArr;
            }
        } catch (JSONException e) {
            L.e(TAG, "getStringStack", e);
        }
        return new String[0];
    }

    public static void putValueStringStack(P key, String value, int depth) {
        try {
            String arrayJsonStr = getStr(key);
            // A missing entry starts a new empty list.
            JSONArray a = arrayJsonStr == null ? new JSONArray() : new JSONArray(arrayJsonStr);
            LinkedList<String> linkedList = new LinkedList<>();

            for (int i = 0; i < a.length(); i++) {
                linkedList.add(a.get(i).toString());
            }
            // Moves value to the front; remove drops only its first earlier occurrence, so the
            // value is not repeated. With depth 3, [b, a, c] plus a gives [a, b, c]; plus d gives
            // [d, b, a, c], then trimmed to [d, b, a].
            linkedList.remove(value);
            linkedList.addFirst(value);
            // Only one element is trimmed per call, so a stored list already longer than depth
            // shrinks by just one each time.
            if (linkedList.size() > depth) {
                linkedList.removeLast();
            }
            putStr(key, new JSONArray(linkedList).toString());
        } catch (JSONException e) {
            L.e(TAG, "putValueStringStack", e);
        }
    }

    /**
     * True only when a non-empty string is stored; a missing key reads as "" and gives false.
     */
    public static boolean isL(P key) {
        return (getStr(key, "").length() > 0);
    }

    public static int getInt(P key, int def) {
        return pref.getInt(key.toString(), def);
    }

    public static int getInt(P key, String index, int def) {
        return pref.getInt(key.toString() + index, def);
    }

    public static int getInt(P key) {
        return getInt(key, 0);
    }

    public static void putInt(P key, int value) {
        pref.edit().putInt(key.toString(), value).apply();
    }

    public static void putInt(P key, String index, int value) {
        pref.edit().putInt(key.toString() + index, value).apply();
    }

    /**
     * The int default is widened to long.
     */
    public static long getLong(P key, int def) {
        return pref.getLong(key.toString(), def);
    }

    public static void putLong(P key, long value) {
        pref.edit().putLong(key.toString(), value).apply();
    }

    public static boolean getBool(P key) {
      return getBool(key, false);
    }

    public static void putBool(P key, boolean value) {
        pref.edit().putBoolean(key.toString(), value).apply();
    }

    /**
     * Returns the written value so the call can sit inside an expression.
     */
    public static boolean putBool(P key, String index, boolean value) {
        pref.edit().putBoolean(key.toString() + index, value).apply();
        return value;
    }

    public static void remove(P key) {
        pref.edit().remove(key.toString()).apply();
    }

    public static void commit() {
        pref.edit().commit();
    }

    public static void remove(P key, String index) {
        pref.edit().remove(key.toString() + index).apply();
    }

    public static boolean getBool(P key, boolean def) {
        return pref.getBoolean(key.toString(), def);
    }

    public static boolean getBool(P key, String index, boolean def) {
        return pref.getBoolean(key.toString() + index, def);
    }

    /**
     * Read-modify-write of the JSON object under key, with a missing entry read as "{}"; if the
     * stored text is not a JSON object the error is logged and nothing is written.
     */
    public static void putHashObj(P key, String elsKey, Object object) {
        try {
            JSONObject h = new JSONObject(pref.getString(key.toString(), "{}"));
            h.put(elsKey, object);
            putStr(key, h.toString());
        } catch (JSONException e) {
            L.e(TAG, "putHashObj", e);
        }
    }

    /**
     * Returns null when the field or the whole entry is absent, or on a parse error.
     */
    public static Object getHashObj(P key, String elsKey) {
        try {
            JSONObject h = new JSONObject(pref.getString(key.toString(), "{}"));
            if (h.has(elsKey)) {
                return h.get(elsKey);
            }
        } catch (JSONException e) {
            L.e(TAG, "getHashObj", e);
        }
        return null;
    }

    public static void putHashInt(P key, String elsKey, int object) {
        try {
            JSONObject h = new JSONObject(pref.getString(key.toString(), "{}"));
            h.put(elsKey, object);
            putStr(key, h.toString());
        } catch (JSONException e) {
            L.e(TAG, "putHashObj", e);
        }
    }

    /**
     * Returns -1 when absent or unreadable, so a stored -1 looks the same as a missing field.
     */
    public static int getHashInt(P key, String elsKey) {
        try {
            JSONObject h = new JSONObject(pref.getString(key.toString(), "{}"));
            if (h.has(elsKey)) {
                return h.getInt(elsKey);
            }
        } catch (JSONException e) {
            L.e(TAG, "getHashObj", e);
        }
        return -1;
    }

    public static boolean is(P key) {
        return pref.contains(key.toString());
    }

    public static boolean is(P key, String index) {
        return pref.contains(key.toString() + index);
    }

    /**
     * A missing entry counts as 0, so a first addInt(key, 5) stores 5.
     */
    public static void addInt(P key, int add) {
        pref.edit().putInt(key.toString(), pref.getInt(key.toString(), 0) + add).apply();
    }

    public static void addLong(P key, long add) {
        pref.edit().putLong(key.toString(), pref.getLong(key.toString(), 0) + add).apply();
    }

    /**
     * Copies every entry whose name is not in prefToIgnore, turning each value into text;
     * continuation lines get three spaces of indent, so "a\nb" becomes "a\n   b", and a null value
     * becomes an empty string.
     */
    public static HashMap<String, Object> getAll(HashSet<String> prefToIgnore) {
        Map<String, ?> map = getInstance().getAll();
        HashMap<String, Object> retMap = new HashMap<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String name = entry.getKey();
            if (name != null && !prefToIgnore.contains(name)) {
                retMap.put(name, entry.getValue() != null ? entry.getValue().toString().replace("\n", "\n   ") : "");
            }
        }
        return retMap;
    }

    /**
     * Unlike the other writes this commits synchronously, and it removes every key in the file.
     */
    public static void clear() {
        getInstance().edit().clear().commit();
    }
}

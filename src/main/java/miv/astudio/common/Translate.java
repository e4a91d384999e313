/*
 * Maps English UI strings to the app's strings in the current locale, using the app's own string
 * resources as the dictionary. Callers register the English texts they will need with
 * needTranslate; the first translate call then runs init once, which reads each R.string entry in
 * English and in the current configuration and keeps only registered pairs. Texts registered after
 * that first call are never added. If the locale is English or init fails, translate returns its
 * input unchanged.
 */
package miv.astudio.common;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import miv.astudio.R;
import miv.astudio.base.A;

public class Translate {
    private static final String TAG = "Translate";

    /**
     * English texts registered by needTranslate; init reads them while translate holds the
     * object's lock.
     */
    private final HashSet<String> needSet = new HashSet<>();

    private final HashMap<String, String> enToCurrentHash = new HashMap<>();

    /**
     * Set once init has run, whether or not it succeeded; volatile so translate can test it before
     * taking the lock.
     */
    private volatile boolean initFlag = false;

    /**
     * True only if init finished the scan; it stays false for an English locale or after an
     * exception, turning translate into a pass-through.
     */
    private volatile boolean workFlag = false;

    private void init() {
        try {
            // An English default locale needs no table, so workFlag stays false.
            if (Locale.getDefault().toString().toLowerCase().startsWith("en")) {
                return;
            }
            Configuration englishConfig = new Configuration(A.getInstance().getResources().getConfiguration());
            englishConfig.setLocale(new Locale("en"));

            Resources englishResources = A.getInstance().createConfigurationContext(englishConfig).getResources();
            Resources currentResources = A.getInstance().getResources();

            String packageName = A.getInstance().getPackageName();
            Field[] fields = R.string.class.getFields();

            // Each R.string field name is resolved to an id and read in both configurations; a
            // registered English text maps to its current-locale string, and if two resources
            // share one English text the later field wins.
            for (Field field: fields) {
                int currentId = currentResources.getIdentifier(field.getName(), "string", packageName);

                String englishStr = englishResources.getString(currentId);

                if (needSet.contains(englishStr)) {
                    enToCurrentHash.put(englishStr, currentResources.getString(currentId));
                }
            }

            workFlag = true;

        } catch (Exception e) {
            L.e(TAG, "", e);
        }

    }

    public void needTranslate(String eStr1, String eStr2) {
        synchronized (this) {
            if (eStr1 != null) {
                needSet.add(eStr1);
            }

            if (eStr2 != null) {
                needSet.add(eStr2);
            }
        }
    }

    public String translate(String eStr) {

        // Lock-free fast path once init is known to have produced no table.
        if (initFlag && !workFlag)
            return eStr;


        synchronized (this) {
            // The first caller builds the table under the lock; concurrent callers wait for it.
            if (!initFlag) {
                init();
                initFlag = true;

                if (!workFlag)
                    return eStr;
            }

            // An unregistered or unknown text is logged and returned as given.
            if (enToCurrentHash.containsKey(eStr)) {
                return enToCurrentHash.get(eStr);
            } else {
                L.e(TAG, "not found " + eStr);
                return eStr;
            }
        }
    }

}

/*
 * Round-trips a Parcelable through a pooled Parcel and single-line Base64 text.
 */
package miv.astudio.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * A Parcelable as Base64 text (stored in prefs and configs) and back.
 */
public class ParcelableUtil {
    private static final String TAG = "ParcelableUtil";

    public static String marshall(Parcelable parcelable) {
        // Obtained from the pool and recycled in finally on both the success and the failure path.
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            // NO_WRAP gives one line without newlines, and unmarshall decodes with the same flag.
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        } catch (Exception e) {
            L.e(TAG, "marshall", e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Null when the text does not decode.
     */
    public static <T> T unmarshall(String str, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(str, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it is rewound for the creator to read
            // from the start.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (Exception e) {
            L.e(TAG, "unmarshall", e);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}

/*
 * Keeps string values in one private SharedPreferences file through ULPrefs. read answers its
 * callback at once on the calling thread. write updates memory at once and saves to disk in the
 * background.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * The game's local key-value storage.
 */
public class LocalStorage {
    private static final String PREFS = "norrovia_local_storage";

    public interface ReadCallback {
        void onResult(String value);
    }

    /** Hands the stored value, or null, to the callback. */
    public static void read(Context context, String key, ReadCallback callback) {
        callback.onResult(ULPrefs.getInstance().getString(context, PREFS, key, null));
    }

    /** A null value removes the key. */
    public static void write(Context context, String key, String value) {
        ULPrefs.getInstance().putString(context, PREFS, key, value);
    }
}

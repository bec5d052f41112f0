/*
 * Gives the device one random UUID as its user id, created and stored through ULPrefs on the first
 * call and read back on every later call.
 */
package cn.norrovia.utils;

import android.content.Context;

import java.util.UUID;

/**
 * This device's user id: made once, then kept.
 */
public class ULUserId {
    private static final String PREFS = "norrovia_user";
    private static final String KEY = "userId";

    /**
     * Synchronized so two first calls cannot each create and store a different id.
     */
    public static synchronized String get(Context context) {
        String id = ULPrefs.getInstance().getString(context, PREFS, KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ULPrefs.getInstance().putString(context, PREFS, KEY, id);
        }
        return id;
    }
}

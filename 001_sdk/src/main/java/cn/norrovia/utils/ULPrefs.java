/*
 * Reads and writes ints and strings in SharedPreferences files chosen by name, opening the file
 * through the given context on each call.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in named SharedPreferences files.
 */
public class ULPrefs {
    private static final ULPrefs instance = new ULPrefs();

    public static ULPrefs getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context, String name) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(Context context, String name, String key, int def) {
        return prefs(context, name).getInt(key, def);
    }

    public String getString(Context context, String name, String key, String def) {
        return prefs(context, name).getString(key, def);
    }

    public void putInt(Context context, String name, String key, int value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        prefs(context, name).edit().putInt(key, value).apply();
    }

    /** A null value removes the key. */
    public void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).apply();
    }
}

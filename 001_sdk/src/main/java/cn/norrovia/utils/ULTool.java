/*
 * Gathers small helpers. The JSON getters pass straight to ULJsonUtil, and the config getters
 * apply those same getters to ULConfig's config JSON. The rest are device queries for time format,
 * installed packages, orientation and screen width.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.pm.PackageManager;

import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Config getters, and JSON getters that hand on to ULJsonUtil.
 */
public class ULTool {

    /**
     * Each JSON getter delegates unchanged, so ULJsonUtil's defaults for null, missing and
     * wrong-typed values apply here too.
     */
    public static String getString(JsonObject obj, String key, String def) {
        return ULJsonUtil.getString(obj, key, def);
    }

    public static int getInt(JsonObject obj, String key, int def) {
        return ULJsonUtil.getInt(obj, key, def);
    }

    public static long getLong(JsonObject obj, String key, long def) {
        return ULJsonUtil.getLong(obj, key, def);
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean def) {
        return ULJsonUtil.getBoolean(obj, key, def);
    }

    public static JsonObject getJsonObject(JsonObject obj, String key, JsonObject def) {
        return ULJsonUtil.getJsonObject(obj, key, def);
    }

    public static JsonArray getJsonArray(JsonObject obj, String key, JsonArray def) {
        return ULJsonUtil.getJsonArray(obj, key, def);
    }

    public static String asString(JsonValue value, String def) {
        return ULJsonUtil.asString(value, def);
    }

    public static JsonObject getSdkConfig() {
        return ULConfig.getConfigJson();
    }

    public static String getConfigString(String key, String def) {
        // Config values follow ULJsonUtil's rules, so a number stored under the key comes back as
        // its text, e.g. 5 gives "5".
        return getString(ULConfig.getConfigJson(), key, def);
    }

    public static int getConfigInt(String key, int def) {
        return getInt(ULConfig.getConfigJson(), key, def);
    }

    public static JsonObject getConfigJsonObject(String key, JsonObject def) {
        return getJsonObject(ULConfig.getConfigJson(), key, def);
    }

    public static long getConfigLong(String key, long def) {
        return getLong(ULConfig.getConfigJson(), key, def);
    }

    public static boolean getBooleanConfig(String key, boolean def) {
        // A config string "1" or "true" counts as true and "0" or "false" as false; anything else
        // gives def.
        return getBoolean(ULConfig.getConfigJson(), key, def);
    }

    public static JsonArray getConfigJsonArray(String key, JsonArray def) {
        return getJsonArray(ULConfig.getConfigJson(), key, def);
    }

    /** The online parameters: read from the same config. */
    public static String getCopString(String key, String def) {
        return getConfigString(key, def);
    }

    public static int getCopInt(String key, int def) {
        return getConfigInt(key, def);
    }

    public static String formatTime(long time, String pattern) {
        // A new SimpleDateFormat per call, in the device's default locale and time zone; an
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra info. Only NameNotFoundException maps to false; other
            // exceptions pass out.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLandscape(Context context) {
        // Only ORIENTATION_LANDSCAPE counts; portrait and undefined both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidthDp(Context context) {
        // Width in dp from the current configuration, so the value changes with rotation.
        return context.getResources().getConfiguration().screenWidthDp;
    }
}

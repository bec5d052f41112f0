/*
 * Reads typed values from minimal-json objects. A null object or key, a missing key or a JSON null
 * becomes the caller's default before any conversion.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Null-safe JSON reads: a missing key, a null object or a value of another kind gives the default.
 */
public class ULJsonUtil {

    private static JsonValue get(JsonObject obj, String key) {
        JsonValue value = obj == null || key == null ? null : obj.get(key);
        return value == null || value.isNull() ? null : value;
    }

    public static String asString(JsonValue value, String def) {
        if (value == null || value.isNull()) {
            return def;
        }
        // Non-strings come back as their JSON text, e.g. the number 5 gives "5" and an object
        // gives its serialized form.
        return value.isString() ? value.asString() : value.toString();
    }

    public static String getString(JsonObject obj, String key, String def) {
        return asString(get(obj, key), def);
    }

    public static int getInt(JsonObject obj, String key, int def) {
        // The long is narrowed with a cast, so a value past the int range wraps, e.g. 4294967297
        // gives 1.
        return (int) getLong(obj, key, def);
    }

    public static long getLong(JsonObject obj, String key, long def) {
        JsonValue value = get(obj, key);
        try {
            if (value != null && value.isNumber()) {
                // Numbers go through double and are truncated toward zero, e.g. 3.9 gives 3 and
                // -3.9 gives -3.
                return (long) value.asDouble();
            }
            if (value != null && value.isString()) {
                // Numeric strings are trimmed and parsed, e.g. " 42 " gives 42, while "4.5" or
                // plain text fails parsing and falls through to def.
                return Long.parseLong(value.asString().trim());
            }
        } catch (NumberFormatException e) {
            // default below
        }
        return def;
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean def) {
        JsonValue value = get(obj, key);
        if (value == null) {
            return def;
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isNumber()) {
            return value.asDouble() != 0;
        }
        String str = asString(value, "");
        if ("true".equalsIgnoreCase(str) || "1".equals(str)) {
            return true;
        }
        // "false" in any case, or "0", gives false. Any other value, including an array or object
        // through its JSON text, gives def.
        return !"false".equalsIgnoreCase(str) && !"0".equals(str) && def;
    }

    public static JsonObject getJsonObject(JsonObject obj, String key, JsonObject def) {
        return asJsonObject(get(obj, key), def);
    }

    public static JsonArray getJsonArray(JsonObject obj, String key, JsonArray def) {
        JsonValue value = get(obj, key);
        return value != null && value.isArray() ? value.asArray() : def;
    }

    public static JsonObject getJsonObjectAt(JsonArray array, int index, JsonObject def) {
        // An index outside the array, or an element that is not an object, gives def.
        return array == null || index < 0 || index >= array.size() ? def : asJsonObject(array.get(index), def);
    }

    public static JsonObject asJsonObject(JsonValue value, JsonObject def) {
        return value != null && value.isObject() ? value.asObject() : def;
    }
}

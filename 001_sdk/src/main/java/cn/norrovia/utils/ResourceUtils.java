/*
 * Finds resource ids by name and type in the app's own package through getIdentifier.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * Resources looked up by name; 0 when there is none.
 */
public class ResourceUtils {

    private static int getId(Context context, String name, String type) {
        // The lookup uses this app's package name, so resources of other packages are never found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name, String def) {
        int id = getId(context, name, "string");
        // A missing string resource gives def, while the other getters return the raw 0.
        return id == 0 ? def : context.getString(id);
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }
}

/*
 * Thin wrapper over android.util.Log that sends every level through one filter: while debug is
 * true all levels print, otherwise only warn and error do.
 */
package cn.norrovia.base;

import android.util.Log;

public class ULLog {
    private static boolean debug = true;

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (debug || priority >= Log.WARN) {
            // String.valueOf turns a null message into the text "null", so a null message still
            // prints.
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}

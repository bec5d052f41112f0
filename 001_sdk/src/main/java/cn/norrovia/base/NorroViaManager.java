/*
 * Holds the SDK's shared static state: the current activity, the open id and the module list. init
 * resets that state, loads the config and hooks the activity lifecycle. The first created activity
 * builds the modules named in the config, and later resume, pause and stop events go to each
 * module in list order. Game commands enter through callJsonAPI and fan out to every module.
 * Replies leave through JsonRpcCall, first to ModuleListener modules and then to EventDispatcher.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.norrovia.base.module.ModuleListener;
import cn.norrovia.utils.ULJsonUtil;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

import events.core.dispatch.EventDispatcher;

/**
 * Creates the modules the config lists, calls their hooks, takes the game's commands and sends
 * the replies. The game hears a reply by listening on EventDispatcher under the reply's cmd.
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    /**
     * This is the one command answered here rather than by modules; its reply cmd is this string
     * with "Result" appended.
     */
    private static final String SUPPORT_CMD = "/c/getSupportInfo";

    private static Activity activity;
    private static String openId = "";
    private static final List<ULModuleBase> modules = new ArrayList<>();
    private static boolean started = false;

    /**
     * Every static field is reset and the dispatcher's listeners are cleared before loading, so a
     * second call starts from nothing rather than adding to old modules. The config is loaded
     * before any activity can be created, since startModules reads it.
     */
    public static void init(Application application) {
        activity = null;
        openId = "";
        modules.clear();
        started = false;
        EventDispatcher.getInstance().clear();
        ULConfig.load(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                // Each created activity becomes the current one, but startModules does its work
                // only for the first, guarded by started.
                activity = a;
                startModules();
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                // Resume also refreshes the current activity, so after returning to an earlier
                // activity getActivity points at it again.
                activity = a;
                for (ULModuleBase module : modules) {
                    module.onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                for (ULModuleBase module : modules) {
                    module.onPause();
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                for (ULModuleBase module : modules) {
                    module.onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    private static void startModules() {
        // started is set before the loop, so a failure while building modules never leads to a
        // second attempt.
        if (started) {
            return;
        }
        started = true;
        // An absent a_sdk_modules key yields the empty fallback array, leaving no modules.
        JsonArray names = ULJsonUtil.getJsonArray(ULConfig.getConfigJson(), "a_sdk_modules", new JsonArray());
        for (JsonValue name : names) {
            try {
                // Each entry must be a fully qualified class name of a ULModuleBase subclass with
                // a no-argument constructor. A missing class, a bad cast or a non-string entry is
                // logged and skipped, so the remaining modules still load.
                modules.add((ULModuleBase) Class.forName(name.asString()).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                ULLog.error(TAG, "module " + name + ":" + e);
            }
        }
        // All modules are built before any onInitModule runs, so an init hook can rely on its
        // siblings already being in the list, in config order.
        for (ULModuleBase module : modules) {
            module.onInitModule();
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String id) {
        openId = id;
    }

    /**
     * The game's entry: a command {"cmd":...,"data":...} goes to every module. The support check
     * gathers the modules' flags and answers them under "/c/getSupportInfoResult".
     */
    public static void callJsonAPI(String json) {
        ULLog.info(TAG, "callJsonAPI:" + json);
        // Input that does not parse as a JSON object throws out of this method before any module
        // sees it.
        if (SUPPORT_CMD.equals(ULJsonUtil.getString(JsonObject.readFrom(json), "cmd", ""))) {
            JsonObject flags = new JsonObject();
            // Iterating a copy lets a module change the module list during its callback without a
            // ConcurrentModificationException. All modules write into the same flags object, so a
            // later module setting the same key overwrites an earlier one.
            for (ULModuleBase module : new ArrayList<>(modules)) {
                module.onSupportCheck(flags);
            }
            JsonRpcCall(SUPPORT_CMD + "Result", flags);
            return;
        }
        // Every module receives every command and must ignore the ones it does not handle; the
        // returned strings are discarded.
        for (ULModuleBase module : new ArrayList<>(modules)) {
            module.onJsonAPI(json);
        }
    }

    /** A reply to the game; every ModuleListener hears it first. */
    public static void JsonRpcCall(String cmd, JsonValue data) {
        JsonObject message = new JsonObject();
        message.set("cmd", cmd);
        // A null data is written as JSON null in the message text only.
        message.set("data", data == null ? Json.NULL : data);
        ULLog.info(TAG, "JsonRpcCall:" + message);
        for (ULModuleBase module : new ArrayList<>(modules)) {
            // Listener modules get the full message string, in list order, before the dispatcher
            // runs.
            if (module instanceof ModuleListener) {
                ((ModuleListener) module).onLoginOut(message.toString());
            }
        }
        // The dispatcher receives the original data argument, so its listeners get null where the
        // message text carried JSON null.
        EventDispatcher.getInstance().dispatch(cmd, data);
    }

    /** Shuts the modules down and closes the game's activity. */
    public static void exitGame() {
        // Modules are disposed before the activity is finished; if no activity was ever created,
        // the modules are still disposed but nothing is closed.
        for (ULModuleBase module : new ArrayList<>(modules)) {
            module.onDisposeModule();
        }
        if (activity != null) {
            // finishAffinity closes this activity and the ones below it in the same task that
            // share its affinity.
            activity.finishAffinity();
        }
    }
}

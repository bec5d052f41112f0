/*
 * Runs the launch flow through static state. onCreate resets the flags, looks up the configured
 * splash ad, and either leaves at once or listens for the ad's show result and asks it to show.
 * close is the single exit, guarded by closed, so only the first caller starts the game activity
 * and finishes this one. adShown is only stored and returned here.
 */
package cn.norrovia.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.ULJsonUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import events.core.dispatch.Event;
import events.core.dispatch.EventDispatcher;

/**
 * The launcher activity: it shows the splash ad named by the config's s_sdk_splash_adv_key, and
 * once that is closed, or fails, or there is none, it opens the game's activity, named by the
 * config's s_game_activity.
 */
public class ULSplashActivity extends Activity {
    private static final String TAG = "ULSplashActivity";

    public static ULSplashActivity instance;
    public static Activity current;
    private static boolean closed = true;
    private static boolean adShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        current = this;
        closed = false;
        // Reset on each creation, so a relaunch does not see the previous run's closed state.
        adShown = false;
        final String advKey = ULTool.getConfigString("s_sdk_splash_adv_key", "");
        ULAdvObjectBase adv = AdvManager.getAdv(advKey);
        if (adv == null) {
            close(true);
            return;
        }
        EventDispatcher.getInstance().addListener("/c/showAdvResult", 0, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                JsonObject data = (JsonObject) event.data;
                // Only failures close the splash here: results for other ad keys are ignored, and
                // {advKey: key, code: 1} keeps the splash up.
                if (advKey.equals(ULJsonUtil.getString(data, "advKey", "")) && ULJsonUtil.getInt(data, "code", 0) != 1) {
                    close(true);
                }
            }
        });
        adv.showAdv(new JsonObject().add("advKey", advKey));
    }

    public static boolean isClosed() {
        return closed;
    }

    public static void setAdShown(boolean shown) {
        adShown = shown;
    }

    public static boolean isAdShown() {
        return adShown;
    }

    /** Closes the launcher, opening the game's activity when toGame. */
    public static void close(boolean toGame) {
        if (closed) {
            return;
        }
        closed = true;
        // The activity is read before the static references are cleared, so the start and finish
        // below act on it.
        Activity activity = current;
        instance = null;
        current = null;
        if (toGame) {
            try {
                // An empty or unknown class name is logged, and the splash still finishes, with no
                // game activity started.
                activity.startActivity(new Intent(activity, Class.forName(ULTool.getConfigString("s_game_activity", ""))));
            } catch (ClassNotFoundException e) {
                ULLog.error(TAG, "game activity:" + e);
            }
        }
        activity.finish();
    }
}

/*
 * Drives the SDK end to end for the Robolectric tests. It starts the backend server on the port
 * taken from the configured server URL and records every reply command as a cmd and data object.
 * It then launches the splash activity followed by a plain game activity. Tests send commands
 * through NorroViaManager.callJsonAPI and take replies in order of arrival with next, which polls
 * while idling the main looper. click and tap drive dialogs and views, and every test must end
 * with stop.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ULTool;

import com.anythink.core.api.ATSDK;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import events.core.dispatch.EventDispatcher;

/**
 * The program as the host starts it (launcher, then a game activity), with the stand-in server on
 * the configured port. The game listens for its replies from the start.
 */
class SdkHarness {
    final BackendServer server;
    ActivityController<Activity> game;
    /**
     * Every reply heard so far, in arrival order. taken is the index of the first one next has not
     * returned, so replies.size() minus taken is the number still waiting.
     */
    final List<JsonObject> replies = new ArrayList<>();
    private int taken = 0;

    SdkHarness(String... replyCmds) throws Exception {
        // The banners' shared overlay lives as long as the process; each test is a new app.
        Field overlay = ULAdvTopAttachesBanner.class.getDeclaredField("containerLayout");
        overlay.setAccessible(true);
        overlay.set(null, null);
        // The server gets the configured rank cipher key, or an empty string when none is set.
        server = new BackendServer(port(), ULTool.getConfigString("s_sdk_rank_cipher_key", "")).start();
        for (String cmd : replyCmds) {
            // Records the reply without consuming it, so listeners at priority 0 or lower still
            // receive the event. A higher-priority listener that consumes it would hide the reply
            // from the harness.
            EventDispatcher.getInstance().addListener(cmd, 0, event -> replies.add(new JsonObject()
                    .add("cmd", cmd).add("data", (JsonValue) event.data)));
        }
        // Called last so the reply listeners are in place before the launcher runs and can catch
        // replies sent during startup.
        start();
    }

    /** A start of the game: the launcher, then the game's activity. */
    void start() {
        Robolectric.buildActivity(ULSplashActivity.class).setup();
        // Takes the activity start queued so far off the application's queue. A later
        // getNextStartedActivity on the application then returns only a start made after this
        // point.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the hand-over
        // The game is a plain Activity built here, not the class that the splash activity starts.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    static int port() {
        String url = ULTool.getConfigString("s_sdk_server_url", "");
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    static JsonObject json(String text) {
        return Json.parse(text).asObject();
    }

    /** Sends a command and returns the data of its reply, or null after 10 s. */
    JsonObject send(String cmd, String data) throws InterruptedException {
        post(cmd, data);
        return next();
    }

    void post(String cmd, String data) {
        // The request is built by joining strings, so data must already be JSON text, such as an
        // object literal. The idle then runs the main-thread work the call posted.
        NorroViaManager.callJsonAPI("{\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
        idle();
    }

    /** The data of the next reply not yet taken, or null after 10 s. */
    JsonObject next() throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep and a looper idle, about 10 s of real time. Sleeping
        // lets the server thread answer, and idling lets the main-thread callbacks deliver their
        // replies.
        for (int i = 0; i < 1000 && replies.size() <= taken; i++) {
            Thread.sleep(10);
            idle();
        }
        // On a timeout it returns null without moving taken, so a late reply is still returned by
        // the next call. The cast assumes the reply's data is a JSON object.
        return replies.size() <= taken ? null : replies.get(taken++).get("data").asObject();
    }

    /** Waits for a dialog on screen and clicks its button with that text; returns the message. */
    String click(String text) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The same polling as next, about 10 s at most, until the newest dialog is showing.
        for (int i = 0; i < 1000 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Picks the positive button when its text matches and otherwise the negative button, whose
        // text is not checked.
        int which = text.contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText())
                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        dialog.getButton(which).performClick();
        idle();
        // String.valueOf turns a dialog without a message into the text "null".
        return String.valueOf(Shadows.shadowOf(dialog).getMessage());
    }

    /** True when every reply sent so far, the main looper idle, has been taken. */
    boolean allTaken() {
        // Idles first so replies delivered by pending main-thread work are counted.
        idle();
        return replies.size() == taken;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass on the main looper. */
    static void run(long millis) {
        // idleFor advances the looper clock and runs the tasks that fall due on the way, while
        // idle runs only those due now.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the shown view with that text on the activity's screen; false when there is none. */
    static boolean tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view != null) {
            view.performClick();
            idle();
        }
        return view != null;
    }

    private static View find(View view, String text) {
        // isShown requires the view and all its ancestors to be visible, so a text in a hidden ad
        // does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // Searches depth first in child order and returns the first match; a leaf ends the loop at
        // once because it is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void stop() {
        // Puts ATSDK.loadDelayMillis back to 300, which undoes the tests that raise it to 6000.
        ATSDK.loadDelayMillis = 300;
        server.stop();
    }
}

/*
 * Static helpers that let a Robolectric test act as the game. Every waiting helper first sets a
 * target of replies, then acts, then runs the main looper until the shared counter reaches that
 * target or about a thousand rounds pass. The counter is fed only by the listeners that listen
 * registers, so listen must run before any send, click or tap that waits for a reply.
 */
package example;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonObject;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import events.core.dispatch.Event;
import events.core.dispatch.EventDispatcher;

/**
 * The game's side: its activity, and what the game does through the SDK. It sends JSON commands
 * through NorroViaManager's entry and prints each reply it hears on EventDispatcher; it answers
 * dialogs and taps ads on screen as a player would.
 */
public class GameActivity extends Activity {
    /**
     * Reply event names; each gets a counting listener in listen. A reply that is not in this list
     * is never counted, so a wait for it runs its whole poll loop.
     */
    private static final String[] REPLIES = {"/c/getSupportInfoResult", "/c/useCdkey",
            "/c/sendEmailToUserResult", "/c/getUserEmailResult", "/c/getRankInfoResult",
            "/c/reportUserInfoInRankResult", "/c/modifyScoreByArrayResult", "/c/updateRankUserDataResult",
            "/c/getUserInfoByIdInRankResult", "/c/getUserInfoByIdListInRankResult",
            "/c/getUserInfoListByRankIdResult", "/c/getUserNumInRankResult", "/c/setUserCloudStorageResult",
            "/c/getUserCloudStorageResult", "/c/getUserCloudStorageByChannelUidResult", "/c/coverLocalStorage",
            "/c/loginOutResult", "/c/openJumpResult", "/c/jumpOtherGameResult", "/c/jumpOtherGameRewardResult",
            "/c/showAdvResult", "/c/advClickResult", "/c/advCloseResult", "/c/advRewardResult", "/c/pauseGame",
            "/c/advResponse", "/c/advDataResult"};

    /**
     * Total replies heard since listen; it is static and never reset, so each wait compares
     * against a target taken just before acting.
     */
    private static int replies = 0;

    /** The game listens for the SDK's replies from its start. */
    public static void listen() {
        for (final String cmd : REPLIES) {
            // Priority 0 and no consume call, so these listeners leave each event to any other
            // listeners.
            EventDispatcher.getInstance().addListener(cmd, 0, new Event.Listener() {
                @Override
                public void onEvent(Event event) {
                    System.out.println("  <- " + cmd + " " + event.data);
                    replies++;
                }
            });
        }
    }

    public static void send(String cmd, JsonObject data) throws InterruptedException {
        send(cmd, data, 1);
    }

    /** Sends one command and waits, running the main looper, until its replies are heard. */
    public static void send(String cmd, JsonObject data, int count) throws InterruptedException {
        System.out.println("-> " + cmd + " " + data);
        // The target is fixed before callJsonAPI, so a reply heard during the call still counts;
        // with count 0 await only runs the looper once.
        int expected = replies + count;
        NorroViaManager.callJsonAPI(new JsonObject().add("cmd", cmd).add("data", data).toString());
        await(expected);
    }

    /** Shows the dialog on screen, clicks its button with that text, and waits for the replies. */
    public static void click(String button, int count) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Polls up to 1000 rounds of 10 ms looper time until the latest dialog is showing.
        for (int i = 0; i < 1000 && (dialog == null || !dialog.isShowing()); i++) {
            run(10);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        System.out.println("   [dialog] " + Shadows.shadowOf(dialog).getMessage() + " -> click \"" + button + "\"");
        int expected = replies + count;
        // Presses the positive button when its text equals the label; any other label presses the
        // negative button.
        int which = button.contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText())
                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        dialog.getButton(which).performClick();
        await(expected);
    }

    /** Taps the view that shows this text on the activity's screen, and waits for the replies. */
    public static void tap(Activity activity, String text, int count) throws InterruptedException {
        // Searches the whole window depth first from the decor view and takes the first matching
        // view.
        View view = find(activity.getWindow().getDecorView(), text);
        System.out.println("   [tap] \"" + text + "\"" + (view == null ? ": not on screen" : ""));
        int expected = replies + count;
        // When the text is not on screen nothing is touched, yet the wait still runs, so a count
        // above 0 then runs the full poll loop.
        if (view != null) {
            touch(activity, view);
        }
        await(expected);
    }

    /** A finger down and up at the middle of the view, as the screen would deliver it. */
    public static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the view in window coordinates; e.g. a view at (0, 100) sized 200 by 50
        // gives (100.0, 125.0).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        // Both events go to the decor view so normal touch dispatch finds the target; they share
        // one down time, and the up event is stamped 50 ms later.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View find(View view, String text) {
        // A view matches only if it is a TextView whose text is exactly equal and isShown is true,
        // which needs the view and all its ancestors visible.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // The loop condition is false at once for a view that is not a ViewGroup, so a leaf that
        // did not match returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the given time pass on the main looper. */
    public static void run(long millis) throws InterruptedException {
        // The real sleep, capped at 10 ms, gives other threads time; idleFor then moves the main
        // looper's clock on by the full amount and runs the tasks that fall due.
        Thread.sleep(Math.min(millis, 10));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(int expected) throws InterruptedException {
        // run(0) first runs tasks already due; then up to 1000 rounds of 10 ms, about 10 s of
        // looper time, until the counter reaches expected.
        run(0);
        for (int i = 0; i < 1000 && replies < expected; i++) {
            run(10);
        }
    }
}

package example;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonObject;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import events.core.dispatch.Event;
import events.core.dispatch.EventDispatcher;

/**
 * The game's side: it sends JSON commands through NorroViaManager's entry and prints each reply
 * it hears on EventDispatcher.
 */
public class GameActivity extends Activity {
    private static final String[] REPLIES = {"/c/getSupportInfoResult", "/c/useCdkey",
            "/c/sendEmailToUserResult", "/c/getUserEmailResult", "/c/getRankInfoResult",
            "/c/reportUserInfoInRankResult", "/c/modifyScoreByArrayResult", "/c/updateRankUserDataResult",
            "/c/getUserInfoByIdInRankResult", "/c/getUserInfoByIdListInRankResult",
            "/c/getUserInfoListByRankIdResult", "/c/getUserNumInRankResult", "/c/setUserCloudStorageResult",
            "/c/getUserCloudStorageResult", "/c/getUserCloudStorageByChannelUidResult", "/c/coverLocalStorage",
            "/c/loginOutResult", "/c/openJumpResult", "/c/jumpOtherGameResult", "/c/jumpOtherGameRewardResult"};

    private int replies = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (final String cmd : REPLIES) {
            EventDispatcher.getInstance().addListener(cmd, 0, new Event.Listener() {
                @Override
                public void onEvent(Event event) {
                    System.out.println("  <- " + cmd + " " + event.data);
                    replies++;
                }
            });
        }
    }

    public void send(String cmd, JsonObject data) throws InterruptedException {
        send(cmd, data, 1);
    }

    /** Sends one command and waits, running the main looper, until its replies are heard. */
    public void send(String cmd, JsonObject data, int count) throws InterruptedException {
        System.out.println("-> " + cmd + " " + data);
        int expected = replies + count;
        NorroViaManager.callJsonAPI(new JsonObject().add("cmd", cmd).add("data", data).toString());
        await(expected);
    }

    /** Shows the dialog on screen, clicks its button with that text, and waits for the replies. */
    public void click(String button, int count) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 1000 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        System.out.println("   [dialog] " + Shadows.shadowOf(dialog).getMessage() + " -> click \"" + button + "\"");
        int expected = replies + count;
        int which = button.contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText())
                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        dialog.getButton(which).performClick();
        await(expected);
    }

    private void await(int expected) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 1000 && replies < expected; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

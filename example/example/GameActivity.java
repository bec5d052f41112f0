package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonObject;

import org.robolectric.Shadows;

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
            "/c/getUserInfoListByRankIdResult", "/c/getUserNumInRankResult"};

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

    /** Sends one command and waits, running the main looper, until its reply is heard. */
    public void send(String cmd, JsonObject data) throws InterruptedException {
        System.out.println("-> " + cmd + " " + data);
        int expected = replies + 1;
        NorroViaManager.callJsonAPI(new JsonObject().add("cmd", cmd).add("data", data).toString());
        for (int i = 0; i < 1000 && replies < expected; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

package example;

import android.content.Intent;

import backend.BackendServer;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the program under Robolectric (the Android host): the stand-in back-end server on this
 * machine, the launcher activity, then the game's activity, which sends its commands.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMain {

    private static JsonObject json(String text) {
        return Json.parse(text).asObject();
    }

    @Test
    public void run() throws Exception {
        String url = ULTool.getConfigString("s_sdk_server_url", "");
        BackendServer server = new BackendServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)),
                ULTool.getConfigString("s_sdk_rank_cipher_key", "")).start();
        server.addCdk("GIFT-2026", "gold*100");
        try {
            Robolectric.buildActivity(ULSplashActivity.class).setup();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();

            game.send("/c/getSupportInfo", new JsonObject());

            game.send("/c/useCdkey", json("{\"userId\":\"p1\",\"cdkStr\":\"GIFT-2026\",\"gameVersion\":\"1.0\"}"));
            game.send("/c/useCdkey", json("{\"userId\":\"p2\",\"cdkStr\":\"GIFT-2026\",\"gameVersion\":\"1.0\"}"));
            game.send("/c/useCdkey", json("{\"userId\":\"p2\",\"cdkStr\":\"NO-SUCH\",\"gameVersion\":\"1.0\"}"));

            game.send("/c/sendEmailToUser", json("{\"title\":\"Welcome\",\"content\":\"A gift\","
                    + "\"attachment\":[{\"id\":1,\"num\":5}],\"userIds\":[\"p1\",\"p2\"],\"expiration\":7}"));
            game.send("/c/getUserEmail", json("{\"userId\":\"p1\"}"));
            game.send("/c/getUserEmail", json("{\"userId\":\"p3\"}"));

            game.send("/c/reportUserInfoInRank", json("{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"p1\",\"score\":\"120\",\"name\":\"Ann\"}}"));
            game.send("/c/reportUserInfoInRank", json("{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"p2\",\"score\":\"300\",\"name\":\"Bob\"}}"));
            game.send("/c/reportUserInfoInRank", json("{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"\",\"score\":\"1\"}}"));
            game.send("/c/modifyScoreByArray", json("{\"info\":{\"rankid\":\"level\",\"uids\":[\"p1\"],\"scores\":[\"450\"]}}"));
            game.send("/c/updateRankUserData", json("{\"rankId\":\"level\",\"data\":{\"uidArray\":[\"p2\"],\"dataArray\":[{\"name\":\"Bob\",\"lv\":3}]}}"));
            game.send("/c/updateRankUserData", json("{\"rankId\":\"unknown\",\"data\":{\"uidArray\":[\"p2\"],\"dataArray\":[1]}}"));

            game.send("/c/getRankInfo", json("{\"rankId\":\"level\"}"));
            game.send("/c/getUserInfoByIdInRank", json("{\"rankId\":\"level\",\"uid\":\"p1\"}"));
            game.send("/c/getUserInfoByIdListInRank", json("{\"rankId\":\"level\",\"uidList\":[\"p1\",\"p2\"]}"));
            game.send("/c/getUserInfoListByRankId", json("{\"rankId\":\"level\",\"rangeIds\":[1,2]}"));
            game.send("/c/getUserNumInRank", json("{\"rankIds\":[\"level\",\"coins\"]}"));
            game.send("/c/getUserInfoByIdInRank", json("{\"rankId\":\"unknown\",\"uid\":\"p1\"}"));

            RewardContainerExample.run(RuntimeEnvironment.getApplication());
        } finally {
            server.stop();
        }
    }
}

/*
 * Robolectric tests of the TopOn ads in ULAdvTopAttaches: banner, interstitial, rewarded video and
 * splash. Each is driven by /c/showAdv and checked through the reply commands in REPLIES, read in
 * order with next. Most tests clear the splash key through startWithoutSplash and then run 400 ms
 * so the first loads finish. The splash tests keep the configured splash key. Ads are found and
 * tapped by their visible text, and the timeout tests raise ATSDK.loadDelayMillis, which
 * SdkHarness.stop in tearDown puts back.
 */
package cn.norrovia.module.sdk;

import static cn.norrovia.module.sdk.SdkHarness.run;
import static cn.norrovia.module.sdk.SdkHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.launch.ULSplashActivity;

import com.anythink.core.api.ATSDK;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


@RunWith(RobolectricTestRunner.class)
public class ULAdvTopAttachesTest {
    private static final String[] REPLIES = {"/c/showAdvResult", "/c/advClickResult", "/c/advCloseResult",
            "/c/advRewardResult", "/c/pauseGame", "/c/advResponse"};
    private static final String BANNER = "ULAdvTopAttachesBanner_b1001";
    private static final String INTER = "ULAdvTopAttachesInter_i1001";
    private static final String VIDEO = "ULAdvTopAttachesVideo_v1001";
    private SdkHarness sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    private Activity game() {
        return sdk.game.get();
    }

    private JsonObject show(String advKey) throws InterruptedException {
        // Sends the command and returns the data of its first untaken reply, or null after about
        // 10 s.
        return sdk.send("/c/showAdv", "{\"advKey\":\"" + advKey + "\"}");
    }

    /** The game's ads alone, without the launcher's splash ad. */
    private SdkHarness startWithoutSplash() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", "");
        return new SdkHarness(REPLIES);
    }

    /**
     * Appends an entry to a_sdk_advs naming a class in this package and a placement id. The ad key
     * is the class name, an underscore and the id, so an empty id gives ULAdvTopAttachesBanner_.
     */
    private static void addAdv(String className, String id) {
        JsonArray advs = ULConfig.getConfigJson().get("a_sdk_advs").asArray();
        advs.add(new JsonObject().add("class", "cn.norrovia.module.sdk." + className).add("id", id));
    }

    @Test
    public void bannerShowsClicksOnceAndCloses() throws Exception {
        sdk = startWithoutSplash();
        // 400 ms cover the initial load delay of 300 ms.
        run(400);
        assertEquals(1, show(BANNER).getInt("code", 0));
        assertTrue(tap(game(), "Banner ad"));
        assertTrue(tap(game(), "Banner ad"));
        // Two taps give a single click reply.
        assertEquals(AdStatusCodes.CLICK_EVENT_CODE, sdk.next().getInt("code", 0));
        assertTrue(tap(game(), "X"));
        // The close reply is checked as the last one recorded, then taken with next so the later
        // reads line up.
        assertEquals("/c/advCloseResult", sdk.replies.get(sdk.replies.size() - 1).getString("cmd", ""));
        sdk.next();
        // Closing starts a new load, so an immediate show answers adv is loading; 400 ms later the
        // banner shows again.
        assertEquals("adv is loading", show(BANNER).getString("msg", ""));

        run(400);
        assertEquals(1, show(BANNER).getInt("code", 0));
        sdk.post("/c/closeAdv", "{\"advKey\":\"" + BANNER + "\"}");
        int closeCode = sdk.next().getInt("code", 0);
        // A closeAdv command answers first with the close code, not the click code, then with a
        // close message. After that the banner's text is no longer on screen.
        assertEquals(AdStatusCodes.CLOSE_EVENT_CODE, closeCode);
        assertNotEquals(AdStatusCodes.CLICK_EVENT_CODE, closeCode);
        assertEquals("关闭广告", sdk.next().getString("msg", ""));
        assertFalse(tap(game(), "Banner ad"));
    }

    @Test
    public void showRefusedBeforeTheSdkIsReady() throws Exception {
        JsonArray modules = new JsonArray();
        // Removes every module whose name ends in .ULAdvTopAttaches from a_sdk_modules, so the
        // TopOn module never starts. The banner then answers adv not init and the interstitial
        // SHOW_FAILED_CODE.
        for (JsonValue name : ULConfig.getConfigJson().get("a_sdk_modules").asArray()) {
            if (!name.asString().endsWith(".ULAdvTopAttaches")) {
                modules.add(name);
            }
        }
        ULConfig.getConfigJson().set("a_sdk_modules", modules);
        sdk = startWithoutSplash();
        assertEquals("adv not init", show(BANNER).getString("msg", ""));
        assertEquals(AdStatusCodes.SHOW_FAILED_CODE, show(INTER).getInt("code", 0));
    }

    @Test
    public void showAfterAFailedLoadAnswersItsErrorAndLoadsAgain() throws Exception {
        addAdv("ULAdvTopAttachesBanner", "");
        addAdv("ULAdvTopAttachesInter", "");
        sdk = startWithoutSplash();
        run(400);
        for (String advKey : new String[]{"ULAdvTopAttachesBanner_", "ULAdvTopAttachesInter_"}) {
            // With an empty placement id the first show answers LOAD_FAILED_CODE with the load
            // error. It also starts a new load, so the next show answers adv is loading.
            JsonObject failed = show(advKey);
            assertEquals(AdStatusCodes.LOAD_FAILED_CODE, failed.getInt("code", 0));
            assertEquals("4001:placement id is empty", failed.getString("msg", ""));
            assertEquals("adv is loading", show(advKey).getString("msg", ""));
        }
    }

    @Test
    public void interstitialPausesTheGameUntilClosed() throws Exception {
        sdk = startWithoutSplash();
        run(400);
        assertEquals(1, show(INTER).getInt("code", 0));
        // The interstitial's show is followed by a pause reply with pause true. A second show
        // while it is open answers adv not ready.
        assertTrue(sdk.next().getBoolean("pause", false));
        assertEquals("adv not ready", show(INTER).getString("msg", ""));

        assertTrue(tap(game(), "Interstitial ad"));
        assertEquals(AdStatusCodes.CLICK_EVENT_CODE, sdk.next().getInt("code", 0));
        assertTrue(tap(game(), "Close"));
        // Closing replies with pause false before the close code; after a 400 ms reload the
        // interstitial shows again.
        assertFalse(sdk.next().getBoolean("pause", true));
        assertEquals(AdStatusCodes.CLOSE_EVENT_CODE, sdk.next().getInt("code", 0));
        run(400);
        assertEquals(1, show(INTER).getInt("code", 0));
    }

    @Test
    public void videoRewardsOnlyWhenPlayedBeforeTheClose() throws Exception {
        sdk = startWithoutSplash();
        run(400);
        show(VIDEO);
        assertEquals(1, sdk.next().getInt("code", 0));
        // 15000 ms of play before the close: the reply after the first one taken has code 1, then
        // the close code follows. The reload after the close makes the next show answer adv is
        // loading.
        run(15000);
        assertTrue(tap(game(), "Close"));
        sdk.next();
        assertEquals(1, sdk.next().getInt("code", 0));
        assertEquals(AdStatusCodes.CLOSE_EVENT_CODE, sdk.next().getInt("code", 0));
        assertEquals("adv is loading", show(VIDEO).getString("msg", ""));

        run(400);
        show(VIDEO);
        sdk.next();
        // Only 14000 ms of play: the same reply slot carries AdvManager.REASON_NO_REWARD. The
        // close code arrives only after 2000 ms more.
        run(14000);
        assertTrue(tap(game(), "Close"));
        sdk.next();
        assertEquals(AdvManager.REASON_NO_REWARD, sdk.next().getString("msg", ""));
        run(2000);
        assertEquals(AdStatusCodes.CLOSE_EVENT_CODE, sdk.next().getInt("code", 0));
        assertTrue(sdk.allTaken());
    }

    @Test
    public void splashShowsThenOpensTheGame() throws Exception {
        sdk = new SdkHarness(REPLIES);
        Activity splash = ULSplashActivity.current;
        run(400);
        // With the splash key kept, the first reply names the splash ad key, and the splash
        // activity reports an ad on screen.
        assertEquals("ULAdvTopAttachesSplash_s1001", sdk.next().getString("advKey", ""));
        assertTrue(ULSplashActivity.isAdShown());
        assertTrue(tap(splash, "Splash ad"));
        assertTrue(tap(splash, "Splash ad"));
        assertEquals(AdStatusCodes.CLICK_EVENT_CODE, sdk.next().getInt("code", 0));
        // Skip answers the close code. The splash is not yet closed after 400 ms and is finishing
        // after 200 ms more. The activity it starts is the class in s_game_activity.
        assertTrue(tap(splash, "Skip"));
        assertEquals(AdStatusCodes.CLOSE_EVENT_CODE, sdk.next().getInt("code", 0));
        run(400);
        assertFalse(ULSplashActivity.isClosed());
        run(200);
        assertTrue(splash.isFinishing());
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ULConfig.getConfigJson().getString("s_game_activity", ""), next.getComponent().getClassName());
    }

    @Test
    public void splashLoadTimeoutLetsTheGameGoOn() throws Exception {
        // A 6000 ms load delay outlasts the splash's wait. At 5100 ms the reply is
        // SHOW_FAILED_CODE with onAdLoadTimeout, and the splash is finishing.
        ATSDK.loadDelayMillis = 6000;
        sdk = new SdkHarness(REPLIES);
        Activity splash = ULSplashActivity.current;
        run(5100);
        JsonObject failed = sdk.next();
        assertEquals(AdStatusCodes.SHOW_FAILED_CODE, failed.getInt("code", 0));
        assertEquals("onAdLoadTimeout", failed.getString("msg", ""));
        assertTrue(splash.isFinishing());
        // After the late load completes at 6000 ms, no splash ad appears on the finishing splash.
        run(1000);
        assertFalse(tap(splash, "Splash ad"));
        assertTrue(sdk.allTaken());
    }

    @Test
    public void splashShowsAtTheNextStartAfterATimeout() throws Exception {
        ATSDK.loadDelayMillis = 6000;
        sdk = new SdkHarness(REPLIES);
        run(5100);
        assertEquals("onAdLoadTimeout", sdk.next().getString("msg", ""));
        // With the normal delay restored, a new start shows the splash ad within 400 ms and it can
        // be tapped.
        ATSDK.loadDelayMillis = 300;
        sdk.start();
        run(400);
        assertEquals(1, sdk.next().getInt("code", 0));
        assertTrue(tap(ULSplashActivity.current, "Splash ad"));
    }
}

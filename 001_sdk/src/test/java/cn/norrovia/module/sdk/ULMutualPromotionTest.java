/*
 * Tests cross-promotion: listing other games from config, jumping to one, and rewarding a jump.
 * setUp prepares Robolectric's package manager: Puzzle is installed with a launcher activity, a
 * market app can show the farm game's store page, and a viewer can open the racer download link.
 * Tests check the next intent the application started, and they drive the reward through pausing
 * and resuming the game.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;


import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import events.core.dispatch.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class ULMutualPromotionTest {
    private static final String[] REPLIES = {"/c/openJumpResult", "/c/jumpOtherGameResult", "/c/jumpOtherGameRewardResult"};
    /**
     * The application whose package manager setUp prepares and whose started activities the tests
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkHarness sdk;

    @Before
    public void setUp() {
        ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "com.example.puzzle";
        puzzle.applicationInfo = new ApplicationInfo();
        puzzle.applicationInfo.packageName = puzzle.packageName;
        packages.installPackage(puzzle);
        // A launcher intent for the installed Puzzle package resolves, so a jump can launch the
        // game directly.
        addActivity(packages, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(puzzle.packageName));
        // The farm game is not installed, but its store intent, limited to com.example.market, can
        // resolve.
        addActivity(packages, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.farm"))
                .setPackage("com.example.market"));
        // The racer can be reached only through this plain download link.
        addActivity(packages, new Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/racer.apk")));
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private static void addActivity(ShadowPackageManager packages, Intent intent) {
        // Registers an activity that answers the intent, so resolving it finds a match. The
        // package and class of the match are never checked.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.any";
        info.activityInfo.name = "com.example.any.Main";
        packages.addResolveInfoForIntent(intent, info);
    }

    private JsonObject jump(String index, String type) throws InterruptedException {
        return sdk.send("/c/jumpOtherGame", "{\"gameIndex\":\"" + index + "\",\"type\":\"" + type + "\"}");
    }

    private Intent started() {
        // Robolectric records each started activity; every call takes the next one, or returns
        // null when there is none.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listsTheGamesInConfigOrder() throws Exception {
        // Resource mode 1: the second of the first game's two urls, and the only one of the others.
        ULConfig.getConfigJson().set("n_sdk_jump_game_resource_mode", 1);
        ULConfig.getConfigJson().get("a_sdk_common_jump_games").asArray().get(0).asObject()
                .get("urls").asArray().add("promotion/jumpIcon/puzzle2.png");
        // The index is written to shared preferences before the harness starts, so the SDK reads 1
        // and uses the second url.
        app.getSharedPreferences("mutual_promotion_record", 0).edit().putInt("jumpResourceIndex", 1).commit();
        sdk = new SdkHarness(REPLIES);
        JsonArray all = sdk.send("/c/openJump", "{\"type\":\"list\"}").get("jumpInfo").asArray();
        assertEquals(3, all.size());
        assertEquals("Puzzle", all.get(0).asObject().getString("appName", ""));
        assertEquals("promotion/jumpIcon/puzzle2.png", all.get(0).asObject().getString("url", ""));
        assertEquals("promotion/jumpIcon/racer.png", all.get(1).asObject().getString("url", ""));

        // Five requests for two games each: whichever pair is chosen, the entries keep config
        // order, so the first index is below the second.
        for (int i = 0; i < 5; i++) {
            JsonArray two = sdk.send("/c/openJump", "{\"type\":\"list\",\"count\":2}").get("jumpInfo").asArray();
            assertEquals(2, two.size());
            int first = Integer.parseInt(two.get(0).asObject().getString("index", ""));
            assertEquals(true, first < Integer.parseInt(two.get(1).asObject().getString("index", "")));
        }
        // The single type answers one game, even when count asks for 3.
        assertEquals(1, sdk.send("/c/openJump", "{\"type\":\"single\",\"count\":3}").getInt("count", 0));
    }

    @Test
    public void jumpLaunchesAnInstalledGameElseTheStore() throws Exception {
        sdk = new SdkHarness(REPLIES);
        // Game 1 is installed, so the jump launches its package and answers 1.
        assertEquals(1, jump("1", "").getInt("code", -1));
        assertEquals("com.example.puzzle", started().getPackage());

        // Game 3 is not installed, so the jump answers 0 and opens its store page.
        assertEquals(0, jump("3", "").getInt("code", -1));
        assertEquals("market://details?id=com.example.farm", started().getDataString());

        // A listener that consumes eventOpenAppStore takes over opening the store, so no activity
        // starts.
        EventDispatcher.getInstance().addListener("eventOpenAppStore", 0, event -> event.consume());
        assertEquals(0, jump("3", "").getInt("code", -1));
        assertNull(started());

        // Index 9 matches no configured game and answers the not-found message.
        assertEquals("目标游戏未找到", jump("9", "").getString("msg", ""));
    }

    @Test
    public void jumpAsksBeforeOpeningTheDownloadPage() throws Exception {
        sdk = new SdkHarness(REPLIES);
        // Game 2 has only a download link. The jump answers 0 and starts nothing until the dialog
        // is confirmed with 确定.
        assertEquals(0, jump("2", "").getInt("code", -1));
        assertNull(started());
        sdk.click("确定");
        assertEquals("https://download.example/racer.apk", started().getDataString());
    }

    @Test
    public void rewardsAJumpOnceAfterTheRewardTime() throws Exception {
        sdk = new SdkHarness(REPLIES);
        jump("1", "reward");
        // Returning at once, before the reward time has passed, reports the jump as failed.
        sdk.game.pause().resume();
        assertEquals("跳转其他游戏失败", sdk.next().getString("msg", ""));

        // Two rounds: the first meets the reward condition and the second is refused because this
        // game was already rewarded. Both replies still list the gold reward.
        for (String expected : new String[]{"跳转其他游戏成功，并达到发奖条件", "该游戏已经发过奖"}) {
            jump("1", "reward");
            Thread.sleep(3100); // away longer than the config's reward time, 3 s
            sdk.game.pause().resume();
            JsonObject reward = sdk.next();
            assertEquals(expected, reward.getString("msg", ""));
            assertEquals("gold", reward.get("rewards").asArray().get(0).asObject().getString("id", ""));
        }
    }
}

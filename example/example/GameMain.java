/*
 * A single Robolectric test that plays a whole session against a local HTTP back end. It reads the
 * server port and rank key from the SDK config and starts the back end. It then goes through the
 * splash launcher into GameActivity and runs the ad, back-end, cloud-save, promotion, native-ad
 * and reward-container scenes in turn. Every scene talks to the SDK through GameActivity's
 * helpers, whose shared reply counter links the waits together, and the server is stopped in a
 * finally block even if a scene throws.
 */
package example;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import backend.BackendServer;
import cn.norrovia.base.ULConfig;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ResourceUtils;
import cn.norrovia.utils.DataCodec;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;

/**
 * Starts the program under Robolectric (the Android host): the stand-in back-end server on this
 * machine, the launcher activity, then the game's activity, which sends its commands.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMain {

    /**
     * Parses text that must be a JSON object; any other JSON value makes asObject throw.
     */
    private static JsonObject json(String text) {
        return Json.parse(text).asObject();
    }

    @Test
    public void run() throws Exception {
        // The port is whatever follows the last colon of the configured URL, e.g. a value ending
        // in ":8080" gives 8080; with no colon the whole value must be a number. The rank key is
        // read from the same config so the server can decrypt the rank writes the SDK sends.
        String url = ULTool.getConfigString("s_sdk_server_url", "");
        BackendServer server = new BackendServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)),
                ULTool.getConfigString("s_sdk_rank_cipher_key", "")).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // listen must come before the splash, because the first splash tap already waits for a
            // counted reply.
            GameActivity.listen();
            System.out.println("-- the launcher shows the splash ad");
            ULSplashActivity splash = Robolectric.buildActivity(ULSplashActivity.class).setup().get();
            // 400 ms of looper time for the splash to load and show its ad before the taps.
            GameActivity.run(400);
            // The first tap on the ad waits for one reply and the repeat tap for none, so a second
            // click on the same ad is expected to produce no reply.
            GameActivity.tap(splash, "Splash ad", 1);
            GameActivity.tap(splash, "Splash ad", 0);
            // Skip waits for one reply, and the 500 ms after it gives the launcher time to start
            // the next activity.
            GameActivity.tap(splash, "Skip", 1);
            GameActivity.run(500);
            // Robolectric only records the launcher's Intent, so the game activity is built from
            // it by hand below.
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            System.out.println("   [started] " + next.getComponent().getClassName());
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, next).setup();
            GameActivity game = controller.get();
            // Order matters: cloudSaves and promotion pause and resume this controller, and
            // nativeSplash destroys its activity, so nativeSplash runs after every scene that uses
            // game.
            ads(game);

            // The first command sent from the game itself, waiting for its single reply.
            GameActivity.send("/c/getSupportInfo", new JsonObject());
            backEnd(server);
            cloudSaves(controller, server);
            promotion(controller, app);

            HuaweiNativeExample.run(game);
            nativeSplash(app, controller);
            RewardContainerExample.run(app);
        } finally {
            // Runs even when a scene throws, so the server always stops and the loopback port is
            // freed.
            server.stop();
        }
    }

    private static void ads(GameActivity game) throws Exception {
        // Lets the new game activity settle for 400 ms before the first showAdv.
        GameActivity.run(400);
        JsonObject banner = json("{\"advKey\":\"ULAdvTopAttachesBanner_b1001\"}");
        // Waits traced: the show waits for 1 reply, the first banner tap for 1, the repeat tap for
        // 0, and the X tap for 1.
        GameActivity.send("/c/showAdv", banner);
        GameActivity.tap(game, "Banner ad", 1);
        GameActivity.tap(game, "Banner ad", 0);
        GameActivity.tap(game, "X", 1);
        GameActivity.run(400);
        GameActivity.send("/c/showAdv", banner);
        // Showing again and then sending closeAdv waits for two replies; the later tap on the
        // banner waits for none.
        GameActivity.send("/c/closeAdv", banner, 2);
        GameActivity.tap(game, "Banner ad", 0);

        JsonObject inter = json("{\"advKey\":\"ULAdvTopAttachesInter_i1001\"}");
        // The interstitial show waits for two replies and its Close tap for two more; the second
        // show waits for one.
        GameActivity.send("/c/showAdv", inter, 2);
        GameActivity.tap(game, "Interstitial ad", 1);
        GameActivity.tap(game, "Close", 2);
        GameActivity.send("/c/showAdv", inter);
        GameActivity.run(400);

        JsonObject video = json("{\"advKey\":\"ULAdvTopAttachesVideo_v1001\"}");
        GameActivity.send("/c/showAdv", video, 2);
        System.out.println("-- the video plays to its end");
        // 15 s of looper time lets the video play to its end before Close, which then waits for
        // three replies; the second video is closed without that wait and still waits for three.
        GameActivity.run(15000);
        GameActivity.tap(game, "Close", 3);
        GameActivity.run(400);
        GameActivity.send("/c/showAdv", video, 2);
        GameActivity.tap(game, "Close", 3);
        // Kept as its own method because nativeSplash repeats it on a new GameActivity.
        nativeBanner(game);
    }

    private static void nativeBanner(GameActivity game) throws Exception {
        JsonObject nativeBanner = json("{\"advKey\":\"ULAdvTopAttachesNativeBanner_nb1001\"}");
        // The show waits for one reply, the first tap on the native ad for one, a repeat tap for
        // none, and the X tap for one.
        GameActivity.send("/c/showAdv", nativeBanner);
        GameActivity.tap(game, "Native ad 1", 1);
        GameActivity.tap(game, "Native ad 1", 0);
        GameActivity.tap(game, "X", 1);
    }

    private static void nativeSplash(Application app, ActivityController<GameActivity> first) throws Exception {
        System.out.println("-- the player leaves the game and starts it again; this time the launcher shows the native splash");
        first.pause().stop().destroy();
        // The config key is changed before the launcher is built again, so the new launcher reads
        // the native splash key.
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", "ULAdvTopAttachesNativeSplash_ns1001");
        ULSplashActivity splash = Robolectric.buildActivity(ULSplashActivity.class).setup().get();
        GameActivity.run(400);
        TextView countdown = splash.findViewById(ResourceUtils.getViewId(splash, "ul_native_time_text"));
        // Two rounds of 1 s of looper time, each printing the countdown text, show how the timer
        // steps.
        for (int i = 0; i < 2; i++) {
            GameActivity.run(1000);
            System.out.println("   [countdown] " + countdown.getText());
        }
        // The tap on the native ad waits for two replies and Skip for none; the 300 ms after it
        // gives the launcher time to start the game.
        GameActivity.tap(splash, "Native ad 1", 2);
        GameActivity.tap(splash, "Skip", 0);
        GameActivity.run(300);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        System.out.println("   [started] " + next.getComponent().getClassName());
        // A new GameActivity built from the launcher's Intent shows the native banner again.
        nativeBanner(Robolectric.buildActivity(GameActivity.class, next).setup().get());
    }

    private static void backEnd(BackendServer server) throws Exception {
        // One code is redeemed by p1 and then by p2, then an unknown code is tried; the server
        // marks a code used whichever user redeems it, so it answers ok, already used, and not
        // found.
        server.addCdk("GIFT-2026", "gold*100");
        GameActivity.send("/c/useCdkey", json("{\"userId\":\"p1\",\"cdkStr\":\"GIFT-2026\",\"gameVersion\":\"1.0\"}"));
        GameActivity.send("/c/useCdkey", json("{\"userId\":\"p2\",\"cdkStr\":\"GIFT-2026\",\"gameVersion\":\"1.0\"}"));
        GameActivity.send("/c/useCdkey", json("{\"userId\":\"p2\",\"cdkStr\":\"NO-SUCH\",\"gameVersion\":\"1.0\"}"));

        // Mail goes to p1 and p2; p1's box is then read, and p3, who got nothing, gets an empty
        // list from the server.
        GameActivity.send("/c/sendEmailToUser", json("{\"title\":\"Welcome\",\"content\":\"A gift\","
                + "\"attachment\":[{\"id\":1,\"num\":5}],\"userIds\":[\"p1\",\"p2\"],\"expiration\":7}"));
        GameActivity.send("/c/getUserEmail", json("{\"userId\":\"p1\"}"));
        GameActivity.send("/c/getUserEmail", json("{\"userId\":\"p3\"}"));

        // Two players are reported to rank "level"; the third report has an empty uid.
        GameActivity.send("/c/reportUserInfoInRank", json("{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"p1\",\"score\":\"120\",\"name\":\"Ann\"}}"));
        GameActivity.send("/c/reportUserInfoInRank", json("{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"p2\",\"score\":\"300\",\"name\":\"Bob\"}}"));
        GameActivity.send("/c/reportUserInfoInRank", json("{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"\",\"score\":\"1\"}}"));
        // p1 is raised to 450, above p2 at 300, and p2's data is replaced; the second update names
        // the rank "unknown".
        GameActivity.send("/c/modifyScoreByArray", json("{\"info\":{\"rankid\":\"level\",\"uids\":[\"p1\"],\"scores\":[\"450\"]}}"));
        GameActivity.send("/c/updateRankUserData", json("{\"rankId\":\"level\",\"data\":{\"uidArray\":[\"p2\"],\"dataArray\":[{\"name\":\"Bob\",\"lv\":3}]}}"));
        GameActivity.send("/c/updateRankUserData", json("{\"rankId\":\"unknown\",\"data\":{\"uidArray\":[\"p2\"],\"dataArray\":[1]}}"));

        // The reads trace the ranking: with p1 at 450 and p2 at 300, rank 1 is p1 and rank 2 is
        // p2; the count covers "level" and "coins", and "coins" has had no reports.
        GameActivity.send("/c/getRankInfo", json("{\"rankId\":\"level\"}"));
        GameActivity.send("/c/getUserInfoByIdInRank", json("{\"rankId\":\"level\",\"uid\":\"p1\"}"));
        GameActivity.send("/c/getUserInfoByIdListInRank", json("{\"rankId\":\"level\",\"uidList\":[\"p1\",\"p2\"]}"));
        GameActivity.send("/c/getUserInfoListByRankId", json("{\"rankId\":\"level\",\"rangeIds\":[1,2]}"));
        GameActivity.send("/c/getUserNumInRank", json("{\"rankIds\":[\"level\",\"coins\"]}"));
        GameActivity.send("/c/getUserInfoByIdInRank", json("{\"rankId\":\"unknown\",\"uid\":\"p1\"}"));
    }

    private static void cloudSaves(ActivityController<GameActivity> controller, BackendServer server) throws Exception {
        // The server holds alice's save at version 5 and a friend's at version 3, each encoded
        // with DataCodec before storing, since the server keeps and returns the bytes as given.
        server.putSave("1001", "alice", 5, DataCodec.encode(("{\"openId\":\"alice\",\"version\":5,"
                + "\"content\":\"level=30\",\"userId\":\"other-device\",\"uploadTime\":1700000000000}")
                .getBytes(StandardCharsets.UTF_8)));
        server.putSave("1001", "friend-7", 3, DataCodec.encode("{\"version\":3,\"content\":\"level=9\"}"
                .getBytes(StandardCharsets.UTF_8)));
        // A local save is made before any login.
        GameActivity.send("/c/setUserCloudStorage", json("{\"data\":\"level=1\"}"));
        // Login itself waits for no reply; the reply comes once the dialog button "是" is clicked.
        GameActivity.send("/c/userLogin", json("{\"openId\":\"alice\"}"), 0);
        GameActivity.click("是", 1);
        GameActivity.send("/c/getUserCloudStorage", new JsonObject());
        GameActivity.send("/c/setUserCloudStorage", json("{\"data\":\"level=31\",\"immediately\":\"1\"}"));
        GameActivity.send("/c/getUserCloudStorage", json("{\"channelUid\":\"alice\"}"));
        GameActivity.send("/c/getUserCloudStorageByChannelUid", json("{\"channelUid\":\"friend-7\"}"));
        GameActivity.send("/c/getUserCloudStorageByChannelUid", json("{\"channelUid\":\"\"}"));
        // bob has no save on the server; his login dialog is answered with "继续".
        GameActivity.send("/c/userLogin", json("{\"openId\":\"bob\"}"), 0);
        GameActivity.click("继续", 1);
        GameActivity.send("/c/setUserCloudStorage", json("{\"data\":\"bob-level=2\"}"));
        System.out.println("-- the game goes to the background and back: the changed save is uploaded");
        // Pausing and resuming the activity sets off the upload of bob's changed save; the 500 ms
        // real sleep gives it time, because that upload is not waited for as a reply.
        controller.pause().resume();
        Thread.sleep(500);
        GameActivity.send("/c/getUserCloudStorage", json("{\"channelUid\":\"bob\"}"));
        GameActivity.send("/c/loginOut", new JsonObject());
    }

    private static void promotion(ActivityController<GameActivity> controller, Application app) throws Exception {
        // Installs one package with a launcher activity and makes a market link and a web download
        // link resolve to activities, so the jump commands find something to start.
        ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "com.example.puzzle";
        puzzle.applicationInfo = new ApplicationInfo();
        puzzle.applicationInfo.packageName = puzzle.packageName;
        packages.installPackage(puzzle);
        addActivity(packages, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(puzzle.packageName), puzzle.packageName);
        addActivity(packages, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.farm"))
                .setPackage("com.example.market"), "com.example.market");
        addActivity(packages, new Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/racer.apk")),
                "com.example.browser");

        GameActivity.send("/c/openJump", json("{\"type\":\"list\",\"count\":2}"));
        GameActivity.send("/c/openJump", json("{\"type\":\"single\"}"));
        // The reward jump is tried three times; each time the test stays 0, 3.1 or 3.1 s of real
        // time in the other game before pause and resume bring it back, so the printed replies
        // show how the length of the stay matters.
        for (int wait : new int[]{0, 3100, 3100}) {
            GameActivity.send("/c/jumpOtherGame", json("{\"gameIndex\":\"1\",\"type\":\"reward\"}"));
            printStarted(app);
            System.out.println("-- " + wait + " ms in the other game, then back");
            Thread.sleep(wait);
            controller.pause().resume();
        }
        GameActivity.send("/c/jumpOtherGame", json("{\"gameIndex\":\"3\"}"));
        printStarted(app);
        GameActivity.send("/c/jumpOtherGame", json("{\"gameIndex\":\"2\"}"));
        // The jump to index 2 opens a dialog, which is answered "确定" without waiting for a reply.
        GameActivity.click("确定", 0);
        printStarted(app);
        GameActivity.send("/c/jumpOtherGame", json("{\"gameIndex\":\"9\"}"));
    }

    /**
     * Makes the package manager resolve this Intent to an activity named package plus
     * ".MainActivity", e.g. com.example.puzzle.MainActivity.
     */
    private static void addActivity(ShadowPackageManager packages, Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        packages.addResolveInfoForIntent(intent, info);
    }

    /**
     * Prints the action and the data URI of the next started Intent, or its package when it has no
     * data, or "nothing" when no start was recorded.
     */
    private static void printStarted(Application app) {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        System.out.println("   [started] " + (intent == null ? "nothing" : intent.getAction() + " "
                + (intent.getData() != null ? intent.getData() : intent.getPackage())));
    }
}

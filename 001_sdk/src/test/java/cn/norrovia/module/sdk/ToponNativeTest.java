/*
 * Robolectric tests of the TopOn native ads shown as a splash and as a banner, and of the loader
 * that queues their requests. Each test sets the splash ad key in ULConfig before building an
 * SdkHarness, because the harness launches the splash activity at once. The harness records the
 * five reply commands in REPLIES, which tests read in order with next. Views are found by resource
 * name through ResourceUtils, and most taps go through touch so they pass through the window's
 * touch dispatch. tearDown stops each harness so neither the server nor the ATSDK delay carries
 * over into the next test.
 */
package cn.norrovia.module.sdk;

import static cn.norrovia.module.sdk.SdkHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.AdvStatistics;
import cn.norrovia.base.adv.NativeAdvResult;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ResourceUtils;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import events.core.dispatch.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class ToponNativeTest {
    private static final String[] REPLIES = {"/c/showAdvResult", "/c/advClickResult", "/c/advCloseResult",
            "/c/advResponse", "/c/advDataResult"};
    /**
     * An ad key is a class name, an underscore and a placement id; the banner test finds nb1001
     * echoed in its ad's description.
     */
    private static final String SPLASH = "ULAdvTopAttachesNativeSplash_ns1001";
    private static final String BANNER = "ULAdvTopAttachesNativeBanner_nb1001";
    private SdkHarness sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    private static View view(View root, String id) {
        // Resolves the id name within the root's context and searches the root's tree; the result
        // is null when the view is not shown there.
        return root.findViewById(ResourceUtils.getViewId(root.getContext(), id));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity.getWindow().getDecorView(), id)).getText().toString();
    }

    /** A finger down and up on the view, delivered through the window as the screen would. */
    private static void touch(View view) {
        // Aims at the view's centre in window coordinates and sends a down, then an up 50 ms
        // later, to the root. The touch then passes through every parent's handling, including any
        // overlay that intercepts it, as a real tap would.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so the click callbacks and the replies they post to the main thread have run
        // before the test reads them.
        SdkHarness.idle();
    }

    @Test
    public void nativeSplashShowsTheAdCountsDownAndSkips() throws Exception {
        // The key must be set before the harness is built, since the constructor starts the splash
        // activity.
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", SPLASH);
        sdk = new SdkHarness(REPLIES);
        Activity splash = ULSplashActivity.current;
        // 300 ms cover the ATSDK load delay, which stop keeps at 300.
        run(300);
        // The first two replies both carry the ad's info: the first has its title and button text,
        // and the second repeats the same info object.
        JsonObject info = sdk.next().get("info").asObject();
        assertEquals("Native ad 1", info.getString("title", ""));
        assertEquals("Open", info.getString("targetTitle", ""));
        assertEquals(info, sdk.next().get("info"));
        assertEquals("Native ad 1", text(splash, "ul_native_title"));
        assertEquals("TopOn", text(splash, "ul_native_ad_source"));
        // The countdown starts at 5s and drops by one every 1000 ms of looper time.
        assertEquals("5s", text(splash, "ul_native_time_text"));
        run(1000);
        assertEquals("4s", text(splash, "ul_native_time_text"));

        // A tap on the content layout answers with the click message, followed by the same info
        // again.
        touch(view(splash.getWindow().getDecorView(), "ul_native_content_layout"));
        assertEquals("点击成功", sdk.next().getString("msg", ""));
        assertEquals(info, sdk.next().get("info"));

        List<Object> events = new ArrayList<>();
        EventDispatcher.getInstance().addListener("eventShowToponAdvCallBack", 0, event -> events.add(event.data));
        // showAdv with isModuleCheck on this key answers through the eventShowToponAdvCallBack
        // event rather than a reply command. After 300 ms its payload names the next loaded ad,
        // Native ad 2.
        AdvManager.getAdv(SPLASH).showAdv(new JsonObject().add("isModuleCheck", true));
        run(300);
        assertTrue(events.get(0).toString().contains("Native ad 2"));

        // The skip text is clicked directly, and 200 ms later the splash is finishing.
        view(splash.getWindow().getDecorView(), "ul_native_skip_text").performClick();
        run(200);
        assertTrue(splash.isFinishing());
        run(1000);
        // Once the splash is finishing the countdown stops: another second still leaves 4s on
        // screen.
        assertEquals("4s", text(splash, "ul_native_time_text"));
        // Confirms the test has read every reply this flow produced.
        assertTrue(sdk.allTaken());
    }

    @Test
    public void nativeSplashGivesUpAfterThreeSecondsAndALateAdStaysOff() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", SPLASH);
        sdk = new SdkHarness(REPLIES);
        Activity splash = ULSplashActivity.current;
        // No run call comes first: the give-up message arrives while next polls, and by then the
        // splash is already finishing.
        assertEquals("request time is too lang", sdk.next().getString("msg", ""));
        assertTrue(splash.isFinishing());
        run(300);
        // The 300 ms let the still-pending load finish, but the late ad is not put on the
        // finishing splash, so no title view exists.
        assertNull(view(splash.getWindow().getDecorView(), "ul_native_title"));
        assertTrue(sdk.allTaken());
    }

    @Test
    public void nativeAdsShowOnTheActivitiesOfEachStart() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", SPLASH);
        sdk = new SdkHarness(REPLIES);
        for (int start = 0; start < 2; start++) {
            if (start > 0) { // the player leaves the game and opens it again
                // Destroys the game activity and calls start again, which launches a new splash
                // and a new game activity. The ads must then attach to these new activities.
                sdk.game.pause().stop().destroy();
                sdk.start();
            }
            Activity splash = ULSplashActivity.current;
            run(300);
            // Each start replies first with the splash's ad key and then with a code of 1.
            assertEquals(SPLASH, sdk.next().getString("advKey", ""));
            assertEquals(1, sdk.next().getInt("code", 0));
            // The countdown reads 5s down to 1s, one step per second. After the fifth second the
            // splash is finishing and has started example.GameActivity.
            for (int second = 5; second > 0; second--) {
                assertEquals(second + "s", text(splash, "ul_native_time_text"));
                run(1000);
            }
            assertTrue(splash.isFinishing());
            assertEquals("example.GameActivity", Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

            // Sent with post because its reply is read only after the 300 ms load.
            sdk.post("/c/showAdv", "{\"advKey\":\"" + BANNER + "\"}");
            run(300);
            assertEquals(1, sdk.next().getInt("code", 0));
            // Looked up on each pass because sdk.game refers to the activity of the current start.
            View decor = sdk.game.get().getWindow().getDecorView();
            touch(view(decor, "ul_native_content_layout"));
            assertEquals(AdStatusCodes.CLICK_EVENT_CODE, sdk.next().getInt("code", 0));
            touch(view(decor, "ul_native_skip_text"));
            assertEquals(AdStatusCodes.CLOSE_EVENT_CODE, sdk.next().getInt("code", 0));
        }
    }

    @Test
    public void nativeBannerShowsAtTheBottomAndAnswersLikeABanner() throws Exception {
        // An empty splash key means no splash ad, so only the banner's replies arrive.
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", "");
        sdk = new SdkHarness(REPLIES);
        List<Object> splashClicks = new ArrayList<>();
        // A priority-5 listener on the native splash click event; it must stay empty, which shows
        // a banner click is not reported as a splash click.
        EventDispatcher.getInstance().addListener("eventOnToponNativeSplashClick", 5, event -> splashClicks.add(event));
        sdk.post("/c/showAdv", "{\"advKey\":\"" + BANNER + "\"}");
        run(300);
        assertEquals("Ad 1 of placement nb1001", sdk.next().get("info").asObject().getString("desc", ""));
        View decor = sdk.game.get().getWindow().getDecorView();
        // The ad's root is the content layout's parent.
        ViewGroup ad = (ViewGroup) view(decor, "ul_native_content_layout").getParent();
        View tracker = ad.getChildAt(ad.getChildCount() - 1); // the SDK's impression view
        // The impression view starts fully transparent and is INVISIBLE after another 1000 ms.
        assertEquals(0f, tracker.getAlpha(), 0f);
        run(1000);
        assertEquals(View.INVISIBLE, tracker.getVisibility());

        touch(view(decor, "ul_native_content_layout"));
        // Two touches but a single click reply; the later allTaken shows no second click reply was
        // sent.
        touch(view(decor, "ul_native_content_layout"));
        assertEquals(AdStatusCodes.CLICK_EVENT_CODE, sdk.next().getInt("code", 0));
        assertTrue(splashClicks.isEmpty());
        touch(view(decor, "ul_native_skip_text"));
        assertEquals(AdStatusCodes.CLOSE_EVENT_CODE, sdk.next().getInt("code", 0));
        // After the close the ad's views are removed, so no title view is left.
        assertNull(view(decor, "ul_native_title"));
        assertTrue(sdk.allTaken());
    }

    @Test
    public void loaderRunsItsRequestsOneAtATimeInOrder() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", "");
        sdk = new SdkHarness(REPLIES);
        List<NativeAdvResult> results = new ArrayList<>();
        ToponNativeLoader loader = new ToponNativeLoader(sdk.game.get(), "ULAdvTopAttachesNativeBanner_q", "q1", new AdvLoadListener() {
            @Override
            public void onLoadSuccess(NativeAdvResult result) {
                results.add(result);
            }

            @Override
            public void onLoadFailed(String message) {
            }
        });
        // Three requests are queued, but only the first is counted at once for ULToponNativeAdv
        // and q1. Each 300 ms completes one request and starts the next: after 300 ms there is one
        // result and a count of 2, and after 600 ms more a count of 3 and three results.
        for (int i = 0; i < 3; i++) {
            loader.enqueueAd(new JsonObject().add("n", i));
        }
        assertEquals(1, AdvStatistics.getRequestCount("ULToponNativeAdv", "q1"));
        run(300);
        assertEquals(1, results.size());
        assertEquals(2, AdvStatistics.getRequestCount("ULToponNativeAdv", "q1"));
        run(600);
        assertEquals(3, AdvStatistics.getRequestCount("ULToponNativeAdv", "q1"));
        assertEquals("Native ad 3", ((CustomNativeAd) results.get(2).getNativeAd()).getTitle());

        // The result is a CustomNativeAdItem. With its view attached, destroy marks the ad object
        // destroyed and detaches the view from its parent.
        CustomNativeAdItem item = (CustomNativeAdItem) results.get(0);
        sdk.game.get().addContentView(item.getAdView(), new ViewGroup.LayoutParams(1, 1));
        item.destroy();
        assertTrue(((CustomNativeAd) item.getAdObject()).isDestroyed());
        assertNull(item.getAdView().getParent());
    }
}

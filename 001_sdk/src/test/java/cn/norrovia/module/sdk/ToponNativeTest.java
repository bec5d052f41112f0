package cn.norrovia.module.sdk;

import static cn.norrovia.module.sdk.SdkHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.AdvStatistics;
import cn.norrovia.base.adv.NativeAdvResult;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ResourceUtils;

import com.anythink.core.api.ATSDK;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import events.core.dispatch.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class ToponNativeTest {
    private static final String[] REPLIES = {"/c/showAdvResult", "/c/advClickResult", "/c/advCloseResult",
            "/c/advResponse", "/c/advDataResult"};
    private static final String SPLASH = "ULAdvTopAttachesNativeSplash_ns1001";
    private SdkHarness sdk;

    @After
    public void tearDown() {
        ATSDK.loadDelayMillis = 300;
        sdk.stop();
    }

    private static View view(View root, String id) {
        return root.findViewById(ResourceUtils.getViewId(root.getContext(), id));
    }

    /** A finger down and up on the view, delivered through the window as the screen would. */
    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        SdkHarness.idle();
    }

    @Test
    public void nativeSplashShowsTheAdCountsDownAndSkips() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", SPLASH);
        sdk = new SdkHarness(REPLIES);
        Activity splash = ULSplashActivity.current;
        run(300);
        JsonObject info = sdk.next().get("info").asObject();
        assertEquals("Native ad 1", info.getString("title", ""));
        assertEquals("Open", info.getString("targetTitle", ""));
        assertEquals(info, sdk.next().get("info"));
        View decor = splash.getWindow().getDecorView();
        assertEquals("Native ad 1", ((TextView) view(decor, "ul_native_title")).getText().toString());
        assertEquals("TopOn", ((TextView) view(decor, "ul_native_ad_source")).getText().toString());
        TextView countdown = (TextView) view(decor, "ul_native_time_text");
        assertEquals("5s", countdown.getText().toString());
        Thread.sleep(1500);
        SdkHarness.idle();
        assertEquals("4s", countdown.getText().toString());

        touch(view(decor, "ul_native_content_layout"));
        assertEquals("点击成功", sdk.next().getString("msg", ""));
        assertEquals(info, sdk.next().get("info"));

        List<Object> events = new ArrayList<>();
        EventDispatcher.getInstance().addListener("eventShowToponAdvCallBack", 0, event -> events.add(event.data));
        AdvManager.getAdv(SPLASH).showAdv(new JsonObject().add("isModuleCheck", true));
        run(300);
        assertEquals(1, events.size());
        assertTrue(events.get(0).toString().contains("Native ad 2"));

        view(decor, "ul_native_skip_text").performClick();
        Thread.sleep(1100);
        SdkHarness.idle();
        assertTrue(splash.isFinishing());
        assertEquals("4s", countdown.getText().toString());
        assertNull(sdk.next());
    }

    @Test
    public void nativeSplashGivesUpAfterThreeSeconds() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", SPLASH);
        ATSDK.loadDelayMillis = 5000;
        sdk = new SdkHarness(REPLIES);
        Activity splash = ULSplashActivity.current;
        Thread.sleep(3100);
        JsonObject failed = sdk.next();
        assertEquals("request time is too lang", failed.getString("msg", ""));
        assertTrue(splash.isFinishing());
        run(5000);
        assertEquals("", ((TextView) view(splash.getWindow().getDecorView(), "ul_native_title")).getText().toString());
        assertNull(sdk.next());
    }

    @Test
    public void nativeBannerShowsAtTheBottomAndAnswersLikeABanner() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", "");
        sdk = new SdkHarness(REPLIES);
        String banner = "ULAdvTopAttachesNativeBanner_nb1001";
        sdk.post("/c/showAdv", "{\"advKey\":\"" + banner + "\"}");
        run(300);
        assertEquals("Ad 1 of placement nb1001", sdk.next().get("info").asObject().getString("desc", ""));
        View decor = sdk.game.get().getWindow().getDecorView();
        touch(view(decor, "ul_native_content_layout"));
        touch(view(decor, "ul_native_content_layout"));
        assertEquals(AdStatusCodes.CLICK_EVENT_CODE, sdk.next().getInt("code", 0));
        touch(view(decor, "ul_native_skip_text"));
        assertEquals("/c/advCloseResult", sdk.replies.get(sdk.replies.size() - 1).getString("cmd", ""));
        assertNull(view(decor, "ul_native_title"));
    }

    @Test
    public void loaderRunsItsRequestsOneAtATimeInOrder() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", "");
        sdk = new SdkHarness(REPLIES);
        Activity game = sdk.game.get();
        List<NativeAdvResult> results = new ArrayList<>();
        ToponNativeLoader loader = new ToponNativeLoader(game, "ULAdvTopAttachesNativeBanner_q", "q1", new AdvLoadListener() {
            @Override
            public void onLoadSuccess(NativeAdvResult result) {
                results.add(result);
            }

            @Override
            public void onLoadFailed(String message) {
            }
        });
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

        ATNativeAdView tracker = (ATNativeAdView) findTracker(results.get(0).getAdView());
        assertEquals(0f, tracker.getAlpha(), 0f);
        run(1000);
        assertEquals(View.INVISIBLE, tracker.getVisibility());

        CustomNativeAdItem item = (CustomNativeAdItem) results.get(0);
        item.destroy2();
        assertTrue(((CustomNativeAd) item.getAdObject()).isDestroyed());
        assertNull(item.getAdView().getParent());
    }

    @Test
    public void adClickPostsTheSplashEventOnlyWhileTheSplashIsUp() throws Exception {
        ULConfig.getConfigJson().set("s_sdk_splash_adv_key", "");
        sdk = new SdkHarness(REPLIES);
        List<Object> clicks = new ArrayList<>();
        EventDispatcher.getInstance().addListener("eventOnToponNativeSplashClick", 5, event -> clicks.add("click"));
        sdk.post("/c/showAdv", "{\"advKey\":\"ULAdvTopAttachesNativeBanner_nb1001\"}");
        run(300);
        touch(view(sdk.game.get().getWindow().getDecorView(), "ul_native_content_layout"));
        assertFalse(clicks.contains("click"));
    }

    private static View findTracker(View view) {
        if (view instanceof ATNativeAdView) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findTracker(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

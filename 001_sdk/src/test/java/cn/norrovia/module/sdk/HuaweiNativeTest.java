/*
 * Robolectric tests of the Huawei native ad path. They cover the loader's queued requests, the
 * items the adapter builds, and how a bound item drives its video view, download button and its
 * show and click callbacks. Time moves only when a test calls SdkHarness.run on the main looper,
 * so each request's delay passes only inside such a call. Each test builds its own activity and
 * adds views to it.
 */
package cn.norrovia.module.sdk;

import static cn.norrovia.module.sdk.SdkHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.adv.AdvConfig;
import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.AdvStatistics;
import cn.norrovia.base.adv.NativeAdAdapter;
import cn.norrovia.base.adv.NativeAdItem;
import cn.norrovia.base.adv.NativeAdvResult;
import cn.norrovia.utils.ResourceUtils;

import com.eclipsesource.json.JsonObject;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.views.AppDownloadButton;
import com.huawei.openalliance.ad.views.NativeVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuaweiNativeTest {
    /**
     * A fresh activity taken through setup for each test instance; show attaches the ad containers
     * to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loaderRunsRequestsInOrderAndGoesOnAfterAFailure() {
        // Sets the b_sdk_adv_huawei_test config flag to true before any loader is built.
        ULConfig.getConfigJson().set("b_sdk_adv_huawei_test", true);
        List<String> heard = new ArrayList<>();
        AdvLoadListener listener = new AdvLoadListener() {
            @Override
            public void onLoadSuccess(NativeAdvResult result) {
                // Records each success by the title of the first ad in the result's list and each
                // failure by its message. One list then shows the order of the outcomes.
                heard.add(((INativeAd) ((List<?>) result.getNativeAd()).get(0)).getTitle());
            }

            @Override
            public void onLoadFailed(String message) {
                heard.add(message);
            }
        };
        HuaweiNativeLoader loader = new HuaweiNativeLoader(activity, "slot", "u1", listener);
        loader.enqueueAd(new JsonObject());
        loader.enqueueAd(new JsonObject());
        // Right after two enqueues only one request has been counted for this class and unit: the
        // second waits until the first is done.
        assertEquals(1, AdvStatistics.getRequestCount("ULHuaweiNativeAdv", "u1"));
        run(300);
        assertEquals("[Test ad 1]", heard.toString());
        // 300 ms completes the first request and starts the second, which raises the count to 2.
        assertEquals(2, AdvStatistics.getRequestCount("ULHuaweiNativeAdv", "u1"));
        run(300);
        assertEquals("[Test ad 1, Test ad 4]", heard.toString());

        // An empty unit id makes each request fail. The 600 ms cover both queued requests, and the
        // failure carries code 204. Four entries in all show the second failing request still ran
        // after the first.
        HuaweiNativeLoader empty = new HuaweiNativeLoader(activity, "slot", "", listener);
        empty.enqueueAd(new JsonObject());
        empty.enqueueAd(new JsonObject());
        run(600);
        assertEquals("huawei ad error:204", heard.get(2));
        assertEquals(4, heard.size());
    }

    @Test
    public void adapterMakesOneItemOfTheClassPerAd() {
        List<NativeAdItem<INativeAd>> items = new ArrayList<>();
        new HuaweiNativeAdapter("u2", HuaweiSplashNativeItem.class, new NativeAdAdapter.LoadCallback<NativeAdItem<INativeAd>>() {
            @Override
            public void onLoadSuccess(List<NativeAdItem<INativeAd>> loaded) {
                items.addAll(loaded);
            }

            @Override
            public void onLoadFailed(String message) {
            }
        }).load();
        run(300);
        // One load gives three items, each an instance of the class passed to the adapter.
        assertEquals(3, items.size());
        NativeAdItem<INativeAd> item = items.get(0);
        INativeAd ad = item.getAdData();
        assertTrue(item instanceof HuaweiSplashNativeItem);
        assertEquals(AdvConfig.AdType.SPLASH, item.getAdType());
        // The item's getters read straight from the INativeAd. They give its title, description,
        // label and button text, and the icon, first image and video download URLs.
        assertEquals("Huawei ad 1", item.getTitle(ad));
        assertEquals("Ad 1 of slot u2", item.getDescription(ad));
        assertEquals("AD", item.getLabel(ad));
        assertEquals("Install", item.getCta(ad));
        assertEquals(ad.getIcon().getUrl(), item.getIconUrl(ad));
        assertEquals(ad.getImageInfos().get(0).getUrl(), item.getImageUrl(ad));
        assertEquals(ad.getVideoInfo().getVideoDownloadUrl(), item.getVideoUrl(ad));
        // The second ad has no video, so getVideoUrl answers null instead of failing.
        assertNull(items.get(1).getVideoUrl(items.get(1).getAdData()));
    }

    /**
     * Inflates the item's layout into a new container and attaches it to the activity, so its
     * views are in a window. It then binds the ad with a listener that logs show and click.
     * Finally it runs the main-looper work due now, so what the bind posted has happened before
     * the assertions.
     */
    private ViewGroup show(NativeAdItem<INativeAd> item, List<String> heard) {
        FrameLayout container = new FrameLayout(activity);
        LayoutInflater.from(activity).inflate(item.getLayoutRes(), container, true);
        activity.addContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        item.bindData(container, new NativeAdItem.EventListener() {
            @Override
            public void onClick() {
                heard.add("click");
            }

            @Override
            public void onShow() {
                heard.add("show");
            }
        });
        run(0);
        return container;
    }

    @Test
    public void itemOnScreenPlaysItsVideoAndAnswersTapsAndShows() {
        HuaweiInterNativeItem item = new HuaweiInterNativeItem();
        item.setAdData(new INativeAd("u3", 1, false));
        List<String> heard = new ArrayList<>();
        ViewGroup container = show(item, heard);
        NativeVideoView video = container.findViewById(item.getVideoViewId());
        AppDownloadButton button = container.findViewById(ResourceUtils.getViewId(activity, "ul_native_ad_button"));
        // An ad with an app gets a visible download button with white text.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(Color.WHITE, button.getCurrentTextColor());

        // One click on the native view reports the show first, then the click.
        container.findViewById(item.getNativeViewId()).performClick();
        assertEquals("[show, click]", heard.toString());

        // Playback begins only once NativeVideoView.VIDEO_MILLIS of looper time have passed.
        run(NativeVideoView.VIDEO_MILLIS);
        assertTrue(video.isPlaying());
        item.pause();
        assertFalse(video.isPlaying());
        item.resume();
        assertTrue(video.isPlaying());
        // resume restarts a paused video but not one that was stopped, and after destroy it
        // restarts nothing.
        video.stop();
        item.resume();
        assertFalse(video.isPlaying());

        item.destroy();
        item.resume();
        assertFalse(video.isPlaying());
    }

    @Test
    public void downloadButtonIsGoneForAnAdWithoutAnApp() {
        HuaweiSplashNativeItem item = new HuaweiSplashNativeItem();
        item.setAdData(new INativeAd("u4", 2, false));
        ViewGroup container = show(item, new ArrayList<>());
        // For the ad made with 2, which the test name calls an ad without an app, the button is
        // GONE rather than just hidden.
        assertEquals(View.GONE, container.findViewById(ResourceUtils.getViewId(activity, "ul_native_ad_button")).getVisibility());
    }
}

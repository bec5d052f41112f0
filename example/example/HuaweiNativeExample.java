/*
 * Drives native ads through the caller's own code. It registers one loader factory under two keys
 * with the manager, sends three load requests and prints each outcome. It then loads items through
 * the adapter, puts the first one on screen, taps it, and takes its video through play, pause,
 * resume and stop. It ends by binding a hand-built splash item and printing whether its download
 * button is visible.
 */
package example;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.AdvLoader;
import cn.norrovia.base.adv.NativeAdAdapter;
import cn.norrovia.base.adv.NativeAdItem;
import cn.norrovia.base.adv.NativeAdvLoaderFactory;
import cn.norrovia.base.adv.NativeAdvManager;
import cn.norrovia.base.adv.NativeAdvResult;
import cn.norrovia.module.sdk.HuaweiInterNativeItem;
import cn.norrovia.module.sdk.HuaweiNativeAdapter;
import cn.norrovia.module.sdk.HuaweiNativeLoader;
import cn.norrovia.module.sdk.HuaweiSplashNativeItem;
import cn.norrovia.module.sdk.ULAdvTopAttaches;

import com.eclipsesource.json.JsonObject;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.views.NativeVideoView;

import java.util.List;

/**
 * The caller's part for Huawei native ads, which nothing in the SDK shows on its own: loads through
 * NativeAdvManager with a HuaweiNativeLoader, then items through HuaweiNativeAdapter, put on screen.
 */
public class HuaweiNativeExample {

    static void run(Activity game) throws Exception {
        NativeAdvManager manager = ULAdvTopAttaches.getNativeAdvManager();
        // Each create call builds a new HuaweiNativeLoader from the arguments it gets, so both
        // keys share one loading code.
        NativeAdvLoaderFactory factory = new NativeAdvLoaderFactory() {
            @Override
            public AdvLoader create(Activity act, String format, String adUnitId, AdvLoadListener callback) {
                return new HuaweiNativeLoader(act, format, adUnitId, callback);
            }
        };
        // Two keys map to the same factory; the second is loaded below with an empty ad unit id.
        manager.register("HuaweiNative_h1001", factory);
        manager.register("HuaweiNative_empty", factory);
        // On success it expects getNativeAd to return a List of INativeAd objects and prints their
        // titles.
        NativeAdvManager.LoadListener print = new NativeAdvManager.LoadListener() {
            @Override
            public void onLoadFailed(JsonObject object, String adType, String adId, String message) {
                System.out.println("  <- request " + object + " failed: " + message);
            }

            @Override
            public void onLoadSuccess(JsonObject object, String adType, String adId, NativeAdvResult adResult) {
                StringBuilder titles = new StringBuilder();
                for (Object ad : (List<?>) adResult.getNativeAd()) {
                    titles.append(" \"").append(((INativeAd) ad).getTitle()).append('"');
                }
                System.out.println("  <- request " + object + " loaded" + titles);
            }
        };
        System.out.println("-> two Huawei native requests on slot h1001, one on an empty slot");
        // Requests 1 and 2 go to the same slot back to back, and request 3 goes to the empty id;
        // the JsonObject tags which printout belongs to which request, and 700 ms of looper time
        // lets all three report.
        manager.load(game, "HuaweiNative_h1001", "h1001", new JsonObject().add("request", 1), print);
        manager.load(game, "HuaweiNative_h1001", "h1001", new JsonObject().add("request", 2), print);
        manager.load(game, "HuaweiNative_empty", "", new JsonObject().add("request", 3), print);
        GameActivity.run(700);

        System.out.println("-> HuaweiNativeAdapter with HuaweiInterNativeItem on unit h2001");
        // A one-element array lets the anonymous callback hand out the first item; it stays null
        // until onLoadSuccess has run.
        final NativeAdItem<INativeAd>[] first = new NativeAdItem[1];
        new HuaweiNativeAdapter("h2001", HuaweiInterNativeItem.class, new NativeAdAdapter.LoadCallback<NativeAdItem<INativeAd>>() {
            @Override
            public void onLoadSuccess(List<NativeAdItem<INativeAd>> items) {
                for (NativeAdItem<INativeAd> item : items) {
                    INativeAd ad = item.getAdData();
                    System.out.println("  <- " + item.getClass().getSimpleName() + ": " + item.getTitle(ad) + " | "
                            + item.getDescription(ad) + " | " + item.getLabel(ad) + " | " + item.getCta(ad) + " | icon "
                            + item.getIconUrl(ad) + " | image " + item.getImageUrl(ad) + " | video " + item.getVideoUrl(ad));
                }
                // Keeps the first item for the steps below; this needs at least one item in the
                // list.
                first[0] = items.get(0);
            }

            @Override
            public void onLoadFailed(String message) {
                System.out.println("  <- failed: " + message);
            }
        }).load();
        // 400 ms of looper time for the adapter to report before first[0] is used.
        GameActivity.run(400);

        System.out.println("-> the first item on screen");
        // show adds the container over the activity's content, where it stays until it is removed
        // at the end of this part.
        ViewGroup container = show(game, first[0]);
        GameActivity.run(0);
        // Touches the middle of the container's first child, the root of the inflated template.
        GameActivity.touch(game, container.getChildAt(0));
        GameActivity.run(0);
        NativeVideoView video = container.findViewById(first[0].getVideoViewId());
        // Moves the looper on by the video length that VIDEO_MILLIS gives, then prints whether the
        // video is still playing.
        GameActivity.run(NativeVideoView.VIDEO_MILLIS);
        System.out.println("   [video] after its length: playing=" + video.isPlaying());
        // pause and resume act on the item, but stop acts on the view itself; the last resume
        // shows whether the item restarts a video that was stopped.
        first[0].pause();
        System.out.println("   [video] paused: playing=" + video.isPlaying());
        first[0].resume();
        System.out.println("   [video] resumed: playing=" + video.isPlaying());
        video.stop();
        first[0].resume();
        System.out.println("   [video] stopped, resumed: playing=" + video.isPlaying());
        ((HuaweiInterNativeItem) first[0]).destroy();
        ((ViewGroup) container.getParent()).removeView(container);

        System.out.println("-> a splash item for an ad with no app to download");
        HuaweiSplashNativeItem splashItem = new HuaweiSplashNativeItem();
        // The item is built by hand with setAdData instead of coming from the adapter.
        splashItem.setAdData(new INativeAd("h3001", 2, false));
        ViewGroup splash = show(game, splashItem);
        GameActivity.run(0);
        // Checks the button again after binding and a looper run, to compare with the value show
        // printed.
        System.out.println("   [download button] visible=" + (splash.findViewById(
                cn.norrovia.utils.ResourceUtils.getViewId(game, "ul_native_ad_button")).getVisibility() == View.VISIBLE));
    }

    /** Inflates the item's template into a container on the game's screen and binds the ad to it. */
    private static ViewGroup show(Activity game, final NativeAdItem<INativeAd> item) {
        // A new FrameLayout for each call, added over the activity's content at full size.
        FrameLayout container = new FrameLayout(game);
        // With attachToRoot true the template goes inside the container, so getChildAt(0) is the
        // template's root.
        LayoutInflater.from(game).inflate(item.getLayoutRes(), container, true);
        game.addContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener prints the ad title with onShow and onClick so the output tells which item
        // fired.
        item.bindData(container, new NativeAdItem.EventListener() {
            @Override
            public void onClick() {
                System.out.println("  <- " + item.getTitle(item.getAdData()) + ": onClick");
            }

            @Override
            public void onShow() {
                System.out.println("  <- " + item.getTitle(item.getAdData()) + ": onShow");
            }
        });
        // The button is looked up by resource name in the game's resources, and its visibility is
        // read straight after binding, before the looper runs.
        View button = container.findViewById(cn.norrovia.utils.ResourceUtils.getViewId(game, "ul_native_ad_button"));
        System.out.println("   [download button] " + (button.getVisibility() == View.VISIBLE ? "shown" : "gone"));
        return container;
    }
}

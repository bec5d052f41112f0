/*
 * Shows a native ad full-screen over the splash activity, with its own five-second countdown and a
 * skip button. showAdv starts a three-second watchdog timer and then asks the shared native
 * manager to load. The load callbacks act only while that timer is still set, so the timer and the
 * load result each report at most once between them. On success, showNativeAd adds the ad view,
 * fills in the title, description, icon and source, starts the countdown and reports the show. The
 * countdown ending or a skip tap closes the splash. A click event from the dispatcher is reported
 * using the data saved by the last successful load.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.AdvLoader;
import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.NativeAdvLoaderFactory;
import cn.norrovia.base.adv.NativeAdvManager;
import cn.norrovia.base.adv.NativeAdvResult;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.AdvEventLog;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ResourceUtils;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.scheduler.core.TaskCallback;
import cn.norrovia.utils.scheduler.core.TaskScheduler;
import cn.norrovia.utils.scheduler.task.ScheduledTask;
import cn.norrovia.utils.scheduler.task.TaskContext;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.bumptech.glide.Glide;
import com.eclipsesource.json.JsonObject;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import events.core.dispatch.Event;
import events.core.dispatch.EventDispatcher;

public class ULAdvTopAttachesNativeSplash extends ULAdvTopAttachesNativeBase {
    private static final String LOG_TAG = "ULAdvToponNativeSplash";
    private NativeAdvManager adManager;
    private TextView countdownText;
    /**
     * Lowered by one on each countdown tick and set back to 5 only when it reaches zero, so the
     * next countdown starts from 5 again.
     */
    private int remainingSeconds = 5; // 5秒倒计时
    private String adTitle = "";
    private String adDesc = "";
    private String adIconUrl = "";
    private String adTargetTitle = "";
    /**
     * Built in showNativeAd and reused by the click listener, so clicks are reported with the same
     * title, description, icon and source that were shown.
     */
    private JsonObject adInfoJson;
    /**
     * Non-null only while a load request is pending; the load callbacks treat null as meaning the
     * request has already timed out or been handled.
     */
    private Timer timer;
    private TimerTask timerTask;

    public ULAdvTopAttachesNativeSplash(String placementId) {
        super(placementId, AdvManager.AdvType.n.name(), String.format("%s%s%s", ULAdvTopAttachesNativeSplash.class.getSimpleName(), "_", placementId));
    }

    /**
     * 开启倒计时
     */
    private void startCountdown() {
        TaskScheduler.getInstance().cancel("setTimeName");
        ScheduledTask countDownTask = new ScheduledTask("setTimeName", new Date(System.currentTimeMillis() + 1000L), new TaskCallback() {
            @Override
            public void onTrigger(TaskContext task) {
                // The tick changes a TextView, and Android views may only be changed on the main
                // thread, so the work is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        remainingSeconds--; // 剩余秒数减一
                        countdownText.setText(remainingSeconds + "s"); // 更新倒计时文本

                        if (remainingSeconds > 0) { // 剩余秒数大于0时，继续进行下一轮倒计时
                            startCountdown(); // 递归调用自身
                        } else {
                            remainingSeconds = 5; // 重置剩余秒数
                            // The splash may already be closed, for example by a skip tap, so it
                            // is closed only if it is still open.
                            if (!ULSplashActivity.isClosed()) {
                                dismissSplash();
                            }

                        }
                    }
                });
            }
        });
        TaskScheduler.getInstance().schedule(countDownTask);
    }

    /**
     * Marks the ad as no longer showing right away, then closes the splash 200 ms later on the
     * main thread. The named task is cancelled first, so repeated taps leave only one close
     * pending.
     */
    private void dismissAfterDelay() {
        setShowing(false);
        TaskScheduler.getInstance().cancel("onNativeSplashAdDismissedDelay");
        ScheduledTask delayTask = new ScheduledTask("onNativeSplashAdDismissedDelay", new Date(System.currentTimeMillis() + 200), new TaskCallback() {
            @Override
            public void onTrigger(TaskContext task) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissSplash();
                    }
                });
            }
        });
        TaskScheduler.getInstance().schedule(delayTask);
    }

    public void dismissSplash() {
        ULSplashActivity.close(true);
    }

    @Override
    protected void destroyAdv() {

    }

    /**
     * Attaches the loaded ad view, fills in its text and images, starts the countdown and then
     * reports the show. Every value written into the fields here ends up in adInfoJson, which the
     * click listener also reads.
     */
    private void showNativeAd(Activity activity, NativeAdvResult adResult, JsonObject object) {
        CustomNativeAd nativeAd = (CustomNativeAd) adResult.getNativeAd();
        ULLog.info(LOG_TAG, "title:" + getTitle(nativeAd));
        ULLog.info(LOG_TAG, "desc:" + getDesc(nativeAd));
        ULLog.info(LOG_TAG, "iconImageUrl:" + nativeAd.getIconImageUrl());
        ULLog.info(LOG_TAG, "mainImageUrl:" + nativeAd.getMainImageUrl());
        ULLog.info(LOG_TAG, "adType:" + nativeAd.getAdType());
        ULLog.info(LOG_TAG, "callToActionText:" + nativeAd.getCallToActionText());
        ULLog.info(LOG_TAG, "adFrom:" + getAdSource(nativeAd));
        ViewGroup viewGroup = adResult.getAdView();
        // addContentView lays the ad view over the existing splash content, filling the screen.
        activity.addContentView(viewGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        countdownText = viewGroup.findViewById(ResourceUtils.getViewId(activity, "ul_native_time_text"));
        countdownText.setText("5s");
        startCountdown();
        TextView closeText = viewGroup.findViewById(ResourceUtils.getViewId(activity, "ul_native_skip_text"));

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the countdown first so that a pending tick cannot also close the splash.
                TaskScheduler.getInstance().cancel("setTimeName");
                dismissAfterDelay();
            }
        });
        RelativeLayout adLayout = viewGroup.findViewById(ResourceUtils.getViewId(activity, "ul_native_content_layout"));

            adLayout.setVisibility(View.VISIBLE);
            ImageView iconImage = viewGroup.findViewById(ResourceUtils.getViewId(activity, "ul_native_logo_image"));
            adIconUrl = getIconUrl(nativeAd);
            Glide.with(activity).load(getIconUrl(nativeAd)).into(iconImage);// 广告icon
            TextView titleText = viewGroup.findViewById(ResourceUtils.getViewId(activity, "ul_native_title"));
            adTitle = getTitle(nativeAd);
            titleText.setText(adTitle);// 广告标题
            TextView descText = viewGroup.findViewById(ResourceUtils.getViewId(activity, "ul_native_desc"));
            adDesc = getDesc(nativeAd);
            descText.setText(adDesc);// 广告描述
            adTargetTitle = getTargetTitle(nativeAd);
            // 广告来源
            String adSource = getAdSource(nativeAd);
            // This is looked up through the activity rather than viewGroup; it is still found
            // because viewGroup was added to the activity above. The view keeps its layout
            // visibility unless a non-empty source is given.
            TextView adSourceText = activity.findViewById(ResourceUtils.getViewId(activity, "ul_native_ad_source"));
            if (adSource != null && !"".equals(adSource)) {
                adSourceText.setText(adSource);
                adSourceText.setVisibility(View.VISIBLE);
            }

        ULSplashActivity.setAdShown(true);
        adInfoJson = new JsonObject();
        adInfoJson.set("title", adTitle);
        adInfoJson.set("desc", adDesc);
        adInfoJson.set("url", adIconUrl);
        adInfoJson.set("targetTitle", adTargetTitle);
        adInfoJson.set("adSource", getAdSource(nativeAd));
        ULLog.info(LOG_TAG, adInfoJson.toString());
        // Setting a click listener makes the ad root clickable, so taps on empty areas of the ad
        // do not fall through to the splash content below.
        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // When isModuleCheck is true, the ad data is only sent as an event and the return skips
        // the three AdvManager reports below.
        if (ULTool.getBoolean(object, "isModuleCheck", false)) {
            sendEvent("eventShowToponAdvCallBack", adInfoJson.toString());
            return;
        }
        AdvManager.respondData(object, getAdvKey(), 1, "加载原生广告数据成功", adInfoJson);
        AdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", object);
        AdvManager.notifyShowSuccess(getAdvKey(), "展示广告成功", adInfoJson, object);
    }

    /**
     * A three-second watchdog for the load request. The timer is periodic every 1 ms after the
     * first run, but the first run calls cancelRequestTimer, so in practice it fires once.
     */
    private void startRequestTimer(JsonObject object) {
        ULLog.info(LOG_TAG, "startSplashRequestTimer: 启动一个定时");
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                ULLog.info(LOG_TAG, "startSplashRequestTimer: 定时时间到了还未取消");
                // 调用取消方法
                cancelRequestTimer();
                // 定时器时间到了还未取消，进行相关操作
                // TimerTask runs on the Timer's own thread, so the failure callback is moved to
                // the main thread, which still runs after the splash activity is released.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // 在UI线程中执行的操作
                        AdvManager.onShowFailed(getAdvKey(), "request time is too lang", object);
                    }
                });
            }
        };
        timer.schedule(timerTask, 3000L, 1L);
    }

    /**
     * Requires timer and timerTask to be non-null. The load callbacks check timer first, and the
     * timer task calls this while both fields are still set.
     */
    private void cancelRequestTimer() {
        timer.cancel();
        timerTask.cancel();
        timer = null;
        timerTask = null;
    }

    /**
     * The request object from the latest successful load; it stays null until a load succeeds, and
     * the click listener passes it on as it is.
     */
    private JsonObject loadNativeAdData;

    /**
     * The listener consumes the event so that other listeners do not handle it as well. It is
     * registered from initAdv, which the advInitialized flag lets run only once per instance.
     */
    private void registerClickListener() {
        EventDispatcher.getInstance().addListener("eventOnToponNativeSplashClick", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.consume();
                ULLog.info(LOG_TAG, "点击");
                AdvManager.sendResponse(loadNativeAdData, 1, "点击成功");
                AdvManager.notifyClick(getAdvKey(), "点击", adInfoJson, loadNativeAdData);
            }
        });
    }

    /**
     * Runs only once, and only after a successful SDK init. The loader factory is registered under
     * this ad key only if the key has none yet, so instances that share the key reuse the first
     * factory.
     */
    @Override
    protected void initAdv() {
        if (!sdkReady) {
            return;
        }
        if (advInitialized) {
            return;
        }
        advInitialized = true;
        setLoadState(1);
        adManager = ULAdvTopAttaches.getNativeAdvManager();
        if (adManager.getRegistered(getAdvKey()) == null) {
            adManager.register(getAdvKey(), new NativeAdvLoaderFactory() {
                @Override
                public AdvLoader create(Activity act, String format, String adUnitId, AdvLoadListener callback) {
                    return new ToponNativeLoader(act, format, adUnitId, callback);
                }
            });
        }
        registerClickListener();
    }

    @Override
    protected void preload() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onSdkInit(boolean isSuccess) {
        sdkReady = isSuccess;
        if (isSuccess) {
            initAdv();
        }
    }

    @Override
    public void showAdv(final JsonObject object) {
        if (ULSplashActivity.current == null) {
            ULLog.error(LOG_TAG, "开屏activity载体已被释放，无法展示开屏广告");
            return;
        }
        if (!this.sdkReady) {
            ULLog.error(LOG_TAG, "sdk未初始化，或初始化失败");
            AdvManager.onShowFailed(getAdvKey(), "sdk未初始化，或初始化失败", object);
            return;
        }
        // The watchdog starts before the load, so a load that takes longer than three seconds is
        // reported as a failure by the timer.
        startRequestTimer(object);
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", getAdvId()}));
        adManager.load(ULSplashActivity.current, getAdvKey(), getAdvId(), object, new NativeAdvManager.LoadListener() {
            @Override
            public void onLoadFailed(JsonObject object, String adType, String adId, String message) {
                ULLog.error(LOG_TAG, "onLoadFailed:" + message);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onLoadFailed", getAdvId(), message}));
                if (ULSplashActivity.current == null) {
                    return;
                }
                // If the timer is already null, the watchdog has already reported the failure, so
                // nothing is reported a second time.
                if (timer != null) {
                    ULLog.debug(LOG_TAG, "定时任务内有回调，取消定时");
                    cancelRequestTimer();
                    AdvManager.onShowFailed(getAdvKey(), message, object);
                }
            }

            @Override
            public void onLoadSuccess(JsonObject object, String adType, String adId, NativeAdvResult adResult) {
                ULLog.info(LOG_TAG, "onLoadSuccess:" + adId);
                // Saved before the activity check, so the click listener has request data even
                // when the ad is not shown.
                loadNativeAdData = object;
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onLoadSuccess", getAdvId()}));
                if (ULSplashActivity.current == null) {
                    return;
                }
                // The ad is shown only if the watchdog has not fired. A success that arrives after
                // the timeout is dropped, because the failure has already been reported.
                if (timer != null) {
                    ULLog.debug(LOG_TAG, "定时任务内有回调，取消定时");
                    cancelRequestTimer();
                    setShowing(true);
                    showNativeAd(ULSplashActivity.current, adResult, object);
                }

            }
        });
    }

}

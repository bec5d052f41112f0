package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.ULAdvCallbacks;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.ULAdvStepRecorder;
import cn.norrovia.launch.ULSplashActivity;

import com.alllllll.core.api.ATAdInfo;
import com.alllllll.core.api.AdError;
import com.alllllll.splashad.api.ATSplashAd;
import com.alllllll.splashad.api.ATSplashAdExtraInfo;
import com.alllllll.splashad.api.ATSplashAdListener;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULAdvTopAttachesSplash extends ULAdvObjectBase {
    private static final String LOG_TAG = "ULAdvTopAttachesSplash";
    private boolean clicked = false;
    private ATSplashAd splashAd;           // Topon SDK的开屏广告实例
    private FrameLayout adContainer;        // 开屏广告展示容器
    private boolean loadTimedOut = false;

    public ULAdvTopAttachesSplash(String nativeId) {
        // The ad key is the class name, an underscore and the id, e.g.
        // "ULAdvTopAttachesSplash_123".
        super(nativeId, ULAdvCallbacks.AdvType.n.name(), String.format("%s%s%s", ULAdvTopAttachesSplash.class.getSimpleName(), "_", nativeId));
        setChannelName("ULToponAdv");
    }

    @Override
    public String getNetworkName() {
        return ULAdvTopAttaches.class.getSimpleName();
    }

    public String getAdSourceName(String adSource) {
        return null;
    }

    public String getAdPlacement(String adSource) {
        return null;
    }

    @Override
    public void onExtraData(JsonValue jsonValue) {

    }

    @Override
    public JsonObject getAdExtra(JsonObject nativeAd) {
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    protected void onRelease() {

    }

    /**
     * 移除广告容器
     */
    private void removeAdContainer() {
        // View removal is posted to the main looper, so SDK callbacks can call this from any
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.removeAllViewsInLayout();
                    ViewGroup vg = (ViewGroup) adContainer.getParent();
                    // The field is cleared only once the container is detached. A container
                    // without a parent keeps its reference.
                    if (vg != null) {
                        vg.removeView(adContainer);
                        adContainer = null;
                    }
                }
            }
        });
    }

    @Override
    protected void requestAd() {
        if (!this.initSuccess) {
            return;
        }
        if (this.requesting) {
            return;
        }
        requesting = true;
        // Only the state flags are set here. The actual load happens in showAd.
        this.loadState = 1;
    }

    @Override
    protected void onPrepare() {

    }

    @Override
    protected void onHide() {

    }

    @Override
    public void onInitResult(boolean isSuccess) {
        this.initSuccess = isSuccess;
        if (isSuccess) {
            requestAd();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void showAd(final JsonObject object) {
        final Activity activity = ULSplashActivity.current;
        if (activity == null) {
            ULLog.error(LOG_TAG, "开屏activity载体已被释放，无法展示开屏广告");
            return;
        }
        if (!this.initSuccess) {
            ULLog.error(LOG_TAG, "sdk未初始化，或初始化失败");
            ULAdvCallbacks.onShowFailed(getAdvKey(), "sdk未初始化，或初始化失败", object);
            return;
        }
        // The show parameters are saved so the SDK callbacks below report against this show.
        setShowParams(object);
        setShowing(true);
        ULAdvCallbacks.onLoadStart(getAdvKey());
        // 创建展示开屏广告的容器
        adContainer = new FrameLayout(activity);
        // View.generateViewId exists only from API 17. Older devices use the helper instead.
        adContainer.setId(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : ULAdvTopAttaches.generateViewId());
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The container is added at full size over the activity's existing content.
        activity.addContentView(adContainer, containerLayoutParams);

        // 初始化TopOn的开屏广告的实例
        clicked = false;
        splashAd = new ATSplashAd(activity, getPlacementId(),new ATSplashAdListener() {
            @Override
            public void onAdLoaded(boolean CacheAd) {
                ULLog.info(LOG_TAG, "onAdLoaded");
                ULAdvStepRecorder.getInstance().record(ULAdvStepRecorder.getInstance().buildStep(new String[]{LOG_TAG, "showAdv", "onAdLoaded", getPlacementId()}));
                ULAdvCallbacks.onLoaded(getAdvKey());
                // After a timeout the container has already been removed and the failure reported,
                // so a late load is not shown.
                if (!loadTimedOut) {
                    splashAd.show(activity, adContainer);
                }
                // The flag is cleared so the next load in this instance can show normally.
                loadTimedOut = false;
            }



            @Override
            public void onAdLoadTimeout() {
                ULLog.info(LOG_TAG, "onAdLoadTimeout");
                loadTimedOut = true;
                ULAdvStepRecorder.getInstance().record(ULAdvStepRecorder.getInstance().buildStep(new String[]{LOG_TAG, "showAdv", "onAdLoadTimeout", getPlacementId()}));
                removeAdContainer();
                setShowing(false);
                ULAdvCallbacks.onLoadFailed(getAdvKey(), "onAdLoadTimeout");
                notifyShowFailed(getShowParams(), "onAdLoadTimeout");
            }

            @Override
            public void onNoAdError(AdError adError) {
                String errorMessage = ULAdvTopAttaches.getErrorMessage(adError);
                ULAdvStepRecorder.getInstance().record(ULAdvStepRecorder.getInstance().buildStep(new String[]{LOG_TAG, "showAdv", "onNoAdError", errorMessage, getPlacementId()}));
                ULLog.error(LOG_TAG, "onNoAdError:" + errorMessage);
                setShowing(false);
                removeAdContainer();
                ULAdvCallbacks.onLoadFailed(getAdvKey(), errorMessage);
                notifyShowFailed(getShowParams(), errorMessage);
            }


            @Override
            public void onAdShow(ATAdInfo atAdInfo) {
                ULLog.info(LOG_TAG, "onAdShow");
                ULAdvStepRecorder.getInstance().record(ULAdvStepRecorder.getInstance().buildStep(new String[]{LOG_TAG, "showAdv", "onAdShow", getPlacementId()}));
                setShowing(true);
                ULAdvCallbacks.onShowSuccess(getAdvKey(), "展示广告成功", getShowParams());
                ULAdvCallbacks.onShowSuccessWithInfo(getAdvKey(),"展示广告成功" , null, getShowParams());
                ULSplashActivity.setAdShown(true);
            }

            @Override
            public void onAdClick(ATAdInfo atAdInfo) {
                ULLog.info(LOG_TAG, "onAdClick");
                ULAdvStepRecorder.getInstance().record(ULAdvStepRecorder.getInstance().buildStep(new String[]{LOG_TAG, "showAdv", "onAdClick", getPlacementId()}));
                if (!clicked) {
                    clicked = true;
                    ULAdvCallbacks.onClick(getAdvKey(), "点击广告", null, getShowParams());
                }
            }

            @Override
            public void onAdDismiss(ATAdInfo atAdInfo, ATSplashAdExtraInfo atSplashAdExtraInfo) {
                ULLog.info(LOG_TAG, "onAdDismiss");
                ULAdvStepRecorder.getInstance().record(ULAdvStepRecorder.getInstance().buildStep(new String[]{LOG_TAG, "showAdv", "onAdDismiss", getPlacementId()}));
                setShowing(false);
                ULAdvCallbacks.onClose(getAdvKey(), getShowParams());
                // The splash activity closes 500 ms after dismissal, unless something else has
                // already closed it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ULSplashActivity.isClosed()) {
                            ULSplashActivity.close(true);
                        }
                    }
                }, 500);
            }
        });

        // A cached, ready ad is shown at once. Otherwise it is loaded, and onAdLoaded shows it.
        if (splashAd.isAdReady()) {
            splashAd.show(activity, adContainer);
        } else {
            splashAd.loadAd();
        }
    }
}

/*
 * Shows a full-screen splash ad from the AnyThink SDK inside a FrameLayout added over the splash
 * activity. showAdv builds the container and the ATSplashAd with its listener. It shows the ad at
 * once if the SDK already has one ready, otherwise it starts a load. From then on the listener
 * callbacks drive everything. A load shows the ad unless it has timed out. A timeout or a no-fill
 * removes the container and reports failure. A show reports success. Only the first click is
 * reported. A dismiss reports the close and shuts the splash. The fields clicked, loadTimedOut,
 * adContainer and splashAd are shared between showAdv and these callbacks.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.AdvEventLog;
import cn.norrovia.launch.ULSplashActivity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULAdvTopAttachesSplash extends ULAdvObjectBase {
    private static final String LOG_TAG = "ULAdvTopAttachesSplash";
    /**
     * Cleared at each showAdv, so only the first click of each show is reported.
     */
    private boolean clicked = false;
    private ATSplashAd splashAd;           // Topon SDK的开屏广告实例
    private FrameLayout adContainer;        // 开屏广告展示容器
    /**
     * Set by onAdLoadTimeout, so that a late onAdLoaded does not show the ad into a container that
     * has already been removed.
     */
    private boolean loadTimedOut = false;

    public ULAdvTopAttachesSplash(String placementId) {
        super(placementId, AdvManager.AdvType.n.name(), String.format("%s%s%s", ULAdvTopAttachesSplash.class.getSimpleName(), "_", placementId));
        setSourceName("ULToponAdv");
    }

    @Override
    public String getModuleName() {
        return ULAdvTopAttaches.class.getSimpleName();
    }

    public String getAdSourceName(String adSource) {
        return null;
    }

    public String getAdPlacement(String adSource) {
        return null;
    }

    @Override
    public void onResult(JsonValue jsonValue) {

    }

    @Override
    public JsonObject queryAdv(JsonObject data) {
        return null;
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void destroyAdv() {

    }

    /**
     * 移除广告容器
     */
    private void removeAdContainer() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.removeAllViewsInLayout();
                    ViewGroup vg = (ViewGroup) adContainer.getParent();
                    if (vg != null) {
                        vg.removeView(adContainer);
                        adContainer = null;
                    }
                }
            }
        });
    }

    @Override
    protected void initAdv() {
        if (!this.sdkReady) {
            return;
        }
        if (this.advInitialized) {
            return;
        }
        advInitialized = true;
        // Only the state flags are set here. The actual load happens in showAdv.
        this.loadState = 1;
    }

    @Override
    protected void preload() {

    }

    @Override
    protected void closeAdv(JsonValue jsonValue) {

    }

    @Override
    public void onSdkInit(boolean isSuccess) {
        this.sdkReady = isSuccess;
        if (isSuccess) {
            initAdv();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void showAdv(final JsonObject object) {
        final Activity activity = ULSplashActivity.current;
        if (activity == null) {
            ULLog.error(LOG_TAG, "开屏activity载体已被释放，无法展示开屏广告");
            return;
        }
        if (!this.sdkReady) {
            ULLog.error(LOG_TAG, "sdk未初始化，或初始化失败");
            AdvManager.onShowFailed(getAdvKey(), "sdk未初始化，或初始化失败", object);
            return;
        }
        // Stores the request so that the listener callbacks can read it back through
        // getShowParams.
        setShowParams(object);
        setShowing(true);
        AdvManager.onLoadStart(getAdvKey());
        // 创建展示开屏广告的容器
        adContainer = new FrameLayout(activity);
        // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1), so older devices use the
        // module's own id generator.
        adContainer.setId(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : ULAdvTopAttaches.generateViewId());
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(adContainer, containerLayoutParams);

        // 初始化TopOn的开屏广告的实例
        clicked = false;
        loadTimedOut = false;
        splashAd = new ATSplashAd(activity, getAdvId(),new ATSplashAdListener() {
            @Override
            public void onAdLoaded(boolean isTimeout) {
                ULLog.info(LOG_TAG, "onAdLoaded");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onAdLoaded", getAdvId()}));
                AdvManager.reportLoadSuccess(getAdvKey());
                // If a timeout fires first, loadTimedOut is true, so a later load still reports
                // load success but does not show the ad. The flag is then cleared for the next
                // request.
                if (!loadTimedOut) {
                    splashAd.show(activity, adContainer);
                }
                loadTimedOut = false;
            }



            @Override
            public void onAdLoadTimeout() {
                ULLog.info(LOG_TAG, "onAdLoadTimeout");
                loadTimedOut = true;
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onAdLoadTimeout", getAdvId()}));
                removeAdContainer();
                setShowing(false);
                AdvManager.reportLoadFail(getAdvKey(), "onAdLoadTimeout");
                notifyShowFail(getShowParams(), "onAdLoadTimeout");
            }

            @Override
            public void onNoAdError(AdError adError) {
                String errorMessage = ULAdvTopAttaches.getErrorMessage(adError);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onNoAdError", errorMessage, getAdvId()}));
                ULLog.error(LOG_TAG, "onNoAdError:" + errorMessage);
                setShowing(false);
                removeAdContainer();
                AdvManager.reportLoadFail(getAdvKey(), errorMessage);
                notifyShowFail(getShowParams(), errorMessage);
            }


            @Override
            public void onAdShow(ATAdInfo atAdInfo) {
                ULLog.info(LOG_TAG, "onAdShow");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onAdShow", getAdvId()}));
                setShowing(true);
                AdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowParams());
                AdvManager.notifyShowSuccess(getAdvKey(),"展示广告成功" , null, getShowParams());
                ULSplashActivity.setAdShown(true);
            }

            @Override
            public void onAdClick(ATAdInfo atAdInfo) {
                ULLog.info(LOG_TAG, "onAdClick");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onAdClick", getAdvId()}));
                // The SDK may call this more than once per show, and this check passes only the
                // first call on to AdvManager.
                if (!clicked) {
                    clicked = true;
                    AdvManager.notifyClick(getAdvKey(), "点击广告", null, getShowParams());
                }
            }

            @Override
            public void onAdDismiss(ATAdInfo atAdInfo, ATSplashAdExtraInfo atSplashAdExtraInfo) {
                ULLog.info(LOG_TAG, "onAdDismiss");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{LOG_TAG, "showAdv", "onAdDismiss", getAdvId()}));
                setShowing(false);
                AdvManager.notifyClose(getAdvKey(), getShowParams());
                // The splash activity is closed 500 ms after the close is reported, and only if
                // nothing else has closed it in the meantime.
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

        // An ad that the SDK already has ready is shown at once, without waiting for onAdLoaded.
        // Otherwise the load is started and onAdLoaded shows the ad when it arrives.
        if (splashAd.isAdReady()) {
            splashAd.show(activity, adContainer);
        } else {
            splashAd.loadAd();
        }
    }
}

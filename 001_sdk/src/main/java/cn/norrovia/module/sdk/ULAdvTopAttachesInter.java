/*
 * Loads and shows a full-screen interstitial ad through ATInterstitial and passes its lifecycle to
 * AdvManager and AdvEventLog. initAdv runs once the SDK reports ready. It creates the interstitial
 * for the current activity and ad id, attaches a listener and starts a load; doLoad calls load on
 * it. The listener sets the load state (1 for loaded, 3 for failed), stores the last error, and
 * loads again after a close or any failure. showAdv checks initialisation, the load state and
 * isAdReady before showing, and otherwise reports a show failure.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvEventLog;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULAdvTopAttachesInter extends ULAdvObjectBase {

    private static final String TAG = ULAdvTopAttachesInter.class.getSimpleName();

    private ATInterstitial interstitialAd;
    /**
     * Set by the first click after a show and cleared in showAdv, so notifyClick fires at most
     * once per show.
     */
    private boolean clicked = false;

    public ULAdvTopAttachesInter(String data) {
        // Data "abc" gives the key "ULAdvTopAttachesInter_abc"; the show type is set to
        // INTERSTITIAL alongside the ad type.
        super(data, AdvManager.AdvType.INTERSTITIAL.name(), String.format("%s%s%s", ULAdvTopAttachesInter.class.getSimpleName(), "_", data));
        setSourceName("ULToponAdv");
        setShowType(AdvManager.AdvShowType.INTERSTITIAL.name());
    }

    @Override
    protected void initAdv() {
        // Each guard returns quietly; onSdkInit and retryInit call initAdv again, so an early call
        // can succeed once the activity and SDK are ready.
        Activity act = NorroViaManager.getActivity();
        if (act == null) {
            return;
        }
        if (!sdkReady) {
            return;
        }
        if (advInitialized) {
            return;
        }
        // Set before any work, so a repeated call stops above and only one ATInterstitial and
        // listener exist per instance.
        advInitialized = true;

        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", getAdvId()}));

        // Bound to the activity present at init; doLoad and showAdv use this object, so neither
        // can work before this line has run.
        interstitialAd = new ATInterstitial(act, getAdvId());
        interstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                /**
                 * This callback is triggered when the ad data is loaded successfully
                 */
                ULLog.info(TAG, "onInterstitialAdLoaded");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdLoaded", getAdvId()}));
                // State 1 means ready; showAdv refuses only states 2 and 3.
                setLoadState(1);
                AdvManager.reportLoadSuccess(getAdvKey());
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                /**
                 *   This callback is triggered when the ad data fails to load.
                 *   adError,      the object representing the error
                 */
                String errorMsg = ULAdvTopAttaches.getErrorMessage(adError);
                ULLog.error(TAG, "onInterstitialAdLoadFail:" + errorMsg);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdLoadFail", getAdvId(), errorMsg}));

                errorMessage = errorMsg;
                // State 3 makes the next showAdv fail with this stored message and start a new
                // load.
                setLoadState(3);
                AdvManager.markLoadFailed(getAdvKey());
                AdvManager.reportLoadFail(getAdvKey(), errorMsg);
                retryLoad();
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo entity) {
                /**
                 * This callback is triggered when ad is clicked.
                 */
                ULLog.info(TAG, "onInterstitialAdClicked");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdClicked", getAdvId()}));
                // Only the first click since showAdv is forwarded.
                if (!clicked) {
                    clicked = true;
                    AdvManager.notifyClick(getAdvKey(), "点击广告", null, getShowParams());
                }
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo entity) {
                /**
                 * This callback is triggered when ad is shown.
                 */
                ULLog.info(TAG, "onInterstitialAdShow");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdShow", getAdvId()}));
                AdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowParams());
                AdvManager.notifyShowSuccess(getAdvKey(), "展示广告成功", null, getShowParams());
                // Tells AdvManager an interstitial is on screen; the close callback calls
                // onInterstitialClosed to match it.
                AdvManager.onInterstitialShown();
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo entity) {
                /**
                 * This callback is triggered when ad is closed.
                 */
                ULLog.info(TAG, "onInterstitialAdClose");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdClose", getAdvId()}));
                // Clears the showing flag, tells AdvManager the interstitial is gone before
                // notifying close, then loads the next ad so a later showAdv can find one ready.
                setShowing(false);
                AdvManager.onInterstitialClosed();
                AdvManager.notifyClose(getAdvKey(), getShowParams());
                startLoad();
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo entity) {
                /**
                 * This callback is triggered when video ad is starting to playback.
                 */
                ULLog.info(TAG, "onInterstitialAdVideoStart");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdVideoStart", getAdvId()}));
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo entity) {
                /**
                 * This callback is triggered when video ad is completed successfully.
                 */
                ULLog.info(TAG, "onInterstitialAdVideoEnd");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdVideoEnd", getAdvId()}));
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                /**
                 * This callback is triggered when an error occurs in the video ad playback.
                 */
                String errorMsg = ULAdvTopAttaches.getErrorMessage(adError);
                ULLog.error(TAG, "onInterstitialAdVideoError:" + errorMsg);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onInterstitialAdVideoError", getAdvId(), errorMsg}));

                // A playback error is reported as a failed show, using the params saved by
                // showAdv, and also sets state 3, which showAdv treats as a failed load.
                errorMessage = errorMsg;
                setShowing(false);
                sendEvent("eventShowToponAdvCallBack", errorMsg);
                notifyShowFail(getShowParams(), errorMsg);
                setLoadState(3);
                retryLoad();
            }
        });
        startLoad();
    }

    @Override
    protected void retryInit() {
        initAdv();
    }

    @Override
    public void onSdkInit(boolean isOk) {
        sdkReady = isOk;
        if (isOk) {
            initAdv();
        }
    }

    @Override
    public void destroyAdv() {
    }

    @Override
    public void closeAdv(JsonValue jsonValue) {
    }

    protected void doLoad() {
        // interstitialAd is created in initAdv, so this needs initAdv first; the result arrives at
        // the listener attached there.
        interstitialAd.load();
    }

    @Override
    public void showAdv(JsonObject data) {
        // Refuses to show until initAdv has passed all its guards.
        if (!advInitialized) {
            ULLog.error(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
            sendEvent("eventShowToponAdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
            notifyShowFail(data, "adv not init");
            return;
        }

        // 2: still loading
        if (loadState == 2) {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            sendEvent("eventShowToponAdvCallBack", "adv is loading");
            notifyShowFail(data, "adv is loading");
            return;
        }

        // 3: last load failed
        if (loadState == 3) {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            sendEvent("eventShowToponAdvCallBack", errorMessage);
            notifyShowFail(data, errorMessage);
            // Reports the stored error and starts a new load, so a later show can succeed after it
            // finishes.
            startLoad();
            return;
        }

        // State 1 and any state not checked above reach here. Show params and the showing flag are
        // set before show, so the callbacks it triggers use this call's params.
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "showAdv", getAdvId()}));
        setShowing(true);
        setShowParams(data);
        clicked = false;

        // The SDK's own readiness decides; when not ready, the showing flag is cleared again, the
        // show fails and a new load starts, even with load state 1.
        if (interstitialAd.isAdReady()) {
            interstitialAd.show(NorroViaManager.getActivity());
        } else {
            ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
            setShowing(false);
            sendEvent("eventShowToponAdvCallBack", "广告未加载就绪");
            notifyShowFail(data, "adv not ready");
            startLoad();
        }
    }

    @Override
    public void preload() {
    }

    @Override
    public String getModuleName() {
        // Shares the ULAdvTopAttaches module name with the banner class.
        return ULAdvTopAttaches.class.getSimpleName();
    }

    protected void onReset() {
    }

    @Override
    public String getAdvResult(String uuid) {
        // These queries return null whatever argument is passed.
        return null;
    }

    @Override
    public JsonObject queryAdv(JsonObject data) {
        return null;
    }

    @Override
    public String getAdvState(String uuid) {
        return null;
    }
}

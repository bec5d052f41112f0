package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.AdvEventLog;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Rewarded-video slot backed by ATRewardVideoAd. A reward is reported on close, and only if
 * onReward fired earlier in the same show.
 */
public class ULAdvTopAttachesVideo extends ULAdvObjectBase {

    private static final String TAG = "ULAdvTopAttachesVideo";
    private ATRewardVideoAd rewardVideoAd;

    /**
     * 当某些广告重复请求导致出现重复广告追踪打点时的过滤条件
     */
    private boolean clicked = false;
    /**
     * rewarded is set by onReward and read only when the ad closes. closed makes the close
     * handling run once per show. showAdv() resets both flags.
     */
    private boolean rewarded = false;
    private boolean closed = false;

    public ULAdvTopAttachesVideo(String placementId) {
        super(placementId, AdvManager.AdvType.VIDEO.name(), String.format("%s%s%s", ULAdvTopAttachesVideo.class.getSimpleName(), "_", placementId));
        setSourceName("ULToponAdv");
    }

    @Override
    public void onResult(JsonValue data) {

    }

    @Override
    public String getModuleName() {
        return ULAdvTopAttaches.class.getSimpleName();
    }

    @Override
    public String getAdvResult(String cmd) {
        return null;
    }

    @Override
    public String getAdvState(String data) {
        return null;
    }

    @Override
    public void init() {

    }

    @Override
    public JsonObject queryAdv(JsonObject data) {
        return null;
    }

    /**
     * Builds the ad at most once, and only when an activity exists and sdkReady is set. It is
     * reached from onSdkInit(true) and retryInit().
     */
    @Override
    protected void initAdv() {
        Activity activity = NorroViaManager.getActivity();
        if (activity == null)
            return;

        if (!sdkReady) {
            // 没有初始化
            return;
        }

        if (this.advInitialized) {
            // 已经处理过了
            return;
        }

        // Set before the ad is built, so any later call returns early and no second listener is
        // attached.
        this.advInitialized = true;

        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", this.getAdvId()}));

        // 视频广告
        rewardVideoAd = new ATRewardVideoAd(activity, getAdvId());
        rewardVideoAd.setAdListener(new ATRewardVideoListener() {

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                // 广告展现回调，广告展现成功生命周期回调
                ULLog.info(TAG, "onRewardedVideoAdPlayStart:" + entity.getAdsourceId());
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onRewardedVideoAdPlayStart", getAdvId()}));

                // 展示广告打点
                AdvManager.onInterstitialShown();
                AdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowParams());

                notifyShown();
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                // 广告播放结束回调
                ULLog.info(TAG, "onRewardedVideoAdPlayEnd");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onRewardedVideoAdPlayEnd", getAdvId()}));
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
                // 广告播放失败，广告展现失败回调
                String errorMsg = ULAdvTopAttaches.getErrorMessage(adError);
                ULLog.warn(TAG, "onRewardedVideoAdPlayFailed:" + errorMsg);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onRewardedVideoAdPlayFailed", getAdvId(), errorMsg}));

                // Kept so that a later showAdv() in the failed state can report the same message.
                errorMessage = errorMsg;
                setShowing(false);
                // 调用ul层的回调
                sendEvent("eventShowToponAdvCallBack", errorMsg);
                notifyShowFail(getShowParams(), errorMsg);

                // State 3 makes later showAdv() calls fail at once with errorMessage and ask for a
                // reload.
                setLoadState(3);
                retryLoad();
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                // 广告点击回调，广告被点击后回调
                ULLog.info(TAG, "onRewardedVideoAdPlayClicked");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onRewardedVideoAdPlayClicked", getAdvId()}));

                // Counts at most one click per show, because the flag is only cleared in showAdv().
                if (!clicked) {
                    clicked = true;
                    AdvManager.notifyClick(getAdvKey(), "点击广告", null, getShowParams());
                }
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                // 视频广告加载完成回调
                ULLog.info(TAG, "onRewardedVideoAdLoaded");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onRewardedVideoAdLoaded", getAdvId()}));

                // Any state other than 2 or 3 lets showAdv() go on to its isAdReady check.
                setLoadState(1);
                AdvManager.reportLoadSuccess(getAdvKey());
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                // 广告加载失败回调
                String errorMsg = ULAdvTopAttaches.getErrorMessage(adError);
                ULLog.warn(TAG, "onRewardedVideoAdFailed:" + errorMsg);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onRewardedVideoAdFailed", getAdvId(), errorMsg}));

                errorMessage = errorMsg;
                setLoadState(3);
                AdvManager.markLoadFailed(getAdvKey());

                AdvManager.reportLoadFail(getAdvKey(), errorMsg);

                retryLoad();
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo entity) {
                // 视频广告关闭回调，用户关闭广告后回调
                ULLog.info(TAG, "onRewardedVideoAdClosed");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onRewardedVideoAdClosed", getAdvId()}));


                // Close may be delivered more than once. The guard ensures that ending the show,
                // the reward report and the reload each happen only once.
                if (!closed) {
                    closed = true;

                    // 激励广告关闭，或完整播放
                    setShowing(false);
                    AdvManager.onInterstitialClosed();

                    // If onReward arrives after close, this show is reported as not rewarded.
                    if (rewarded) {
                        AdvManager.reportReward(getAdvKey(), "展示广告成功", null, getShowParams());

                        notifyRewarded();
                    } else {
                        AdvManager.reportNoReward(getAdvKey(), AdvManager.REASON_NO_REWARD, getShowParams());
                    }
                    AdvManager.notifyClose(getAdvKey(), getShowParams());

                    // Starts loading the next ad right away so that the next showAdv() can find one
                    // ready.
                    startLoad();
                }
            }

            // 视频广告发放奖励
            @Override
            public void onReward(ATAdInfo entity) {
                ULLog.info(TAG, "onReward");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onReward", getAdvId()}));

                rewarded = true;
            }
        });

        // The first load starts only after the listener is set, so its load callbacks are handled.
        startLoad();
    }

    @Override
    protected void doLoad() {
        // rewardVideoAd is set only by initAdv, so this works only after initAdv has run.
        rewardVideoAd.load();
    }

    @Override
    protected void retryInit() {
        initAdv();
    }

    @Override
    public void onStop() {

    }

    /**
     * 展示广告
     *
     * @param data 展示参数
     */
    @Override
    public void showAdv(JsonObject data) {

        if (!advInitialized) {
            // 广告对象还未创建
            ULLog.warn(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
            sendEvent("eventShowToponAdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
            notifyShowFail(data, "adv not init");
            return;
        }

        if (loadState == 2) {
            ULLog.warn(TAG, "广告未加载就绪,直接跳过当前广告展示");
            sendEvent("eventShowToponAdvCallBack", "adv is loading");
            notifyShowFail(data, "adv is loading");
            return;
        } else if (loadState == 3) {
            ULLog.warn(TAG, "广告未加载就绪,直接跳过当前广告展示");
            sendEvent("eventShowToponAdvCallBack", errorMessage);
            notifyShowFail(data, errorMessage);
            startLoad();
            return;
        }

        // 已经加载，可以展示了
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "showAdv", getAdvId()}));

        // Stored before showing because the callbacks for this show read getShowParams().
        setShowParams(data);

        setShowing(true);

        // Per-show flags are cleared before show() so that callbacks for this show start from a
        // clean state.
        clicked = false;
        rewarded = false;
        closed = false;

        // Checked even when the state is not 2 or 3, because state alone does not guarantee a
        // loaded ad.
        if (rewardVideoAd.isAdReady()) {
            rewardVideoAd.show(NorroViaManager.getActivity());
        } else {
            ULLog.warn(TAG, "广告未加载就绪,直接跳过当前广告展示");
            setShowing(false);

            sendEvent("eventShowToponAdvCallBack", "广告未加载就绪");
            notifyShowFail(data, "adv not ready");
            startLoad();
        }
    }

    @Override
    public void onSdkInit(boolean ready) {
        // onSdkInit(false) only clears the flag. An ad that was already created is kept.
        sdkReady = ready;
        if (ready) {
            initAdv();
        }
    }

    @Override
    protected void onReset() {

    }

}

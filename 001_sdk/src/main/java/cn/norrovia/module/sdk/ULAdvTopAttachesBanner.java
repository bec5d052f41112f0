/*
 * Shows a banner ad at the bottom centre of the current activity through an ATBannerView and
 * passes its lifecycle to AdvManager and AdvEventLog. initAdv runs once the SDK reports ready. It
 * builds the shared full-screen RelativeLayout and this instance's FrameLayout slot, creates the
 * listener and starts a load. doLoad then attaches the banner view to the slot and calls loadAd.
 * The load callback keeps the slot hidden, and showAdv makes it visible later if the load state
 * allows. Closing or a load failure detaches the banner view and loads again, so each load adds
 * the view back to the slot.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvEventLog;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.ULTool;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULAdvTopAttachesBanner extends ULAdvObjectBase {

    private static final String TAG = ULAdvTopAttachesBanner.class.getSimpleName();

    /**
     * Static, so every banner instance shares one overlay; it is created and added to the
     * activity's content view only while still null, and later instances reuse it.
     */
    private static RelativeLayout containerLayout;
    /**
     * This instance's own slot inside containerLayout, set by addContainer during initAdv and null
     * before that, which is why the callbacks check it before use.
     */
    private FrameLayout bannerContainer;
    private ATBannerView bannerView;
    /**
     * Set by the first click after a show and cleared in showAdv, so notifyClick fires at most
     * once per show.
     */
    private boolean clicked = false;

    private ATBannerListener bannerListener;


    public ULAdvTopAttachesBanner(String data) {
        // The third argument joins the class name and data with an underscore, so data "123" gives
        // "ULAdvTopAttachesBanner_123".
        super(data, AdvManager.AdvType.BANNER.name(), String.format("%s%s%s", ULAdvTopAttachesBanner.class.getSimpleName(), "_", data));
        setSourceName("ULToponAdv");
    }

    @Override
    protected void initAdv() {
        // Each guard returns quietly; onSdkInit and retryInit both call initAdv again, so a call
        // made before an activity exists or before the SDK is ready can succeed later.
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
        // Set before any work, so a repeated call stops at the check above and the container and
        // listener are built once per instance.
        advInitialized = true;

        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", getAdvId()}));

        // The overlay fills the content area so the slot's bottom and centre rules position the
        // banner against the whole screen.
        if (containerLayout == null) {
            containerLayout = new RelativeLayout(act);
            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            act.addContentView(containerLayout, containerLayoutParams);
        }
        addContainer(NorroViaManager.getActivity());

        bannerListener = new ATBannerListener() {
            @Override
            public void onBannerLoaded() {
                /**
                 * This callback is triggered when the ad data is loaded successfully.
                 */
                ULLog.info(TAG, "onBannerLoaded");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onBannerLoaded", getAdvId()}));
                AdvManager.reportLoadSuccess(getAdvKey());
                // State 1 means ready; showAdv refuses only states 2 and 3, so this lets a show go
                // through.
                setLoadState(1);
                // A finished load leaves the slot hidden; showBanner makes it visible only once
                // showAdv is called.
                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBannerFailed(AdError adError) {
                /**
                 *  This callback is triggered when the ad data fails to load.
                 *  adError, the object representing the error
                 *  */
                String errorMsg = ULAdvTopAttaches.getErrorMessage(adError);
                ULLog.error(TAG, "onBannerFailed:" + errorMsg);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onBannerFailed", getAdvId(), errorMsg}));

                // Stored so a later showAdv on a failed state can report this message.
                errorMessage = errorMsg;
                setShowing(false);
                AdvManager.reportLoadFail(getAdvKey(), errorMsg);
                AdvManager.markLoadFailed(getAdvKey());
                // Detached, like on close, so the next load can add the view again.
                removeBannerViews();
                retryLoad();
            }

            @Override
            public void onBannerClicked(ATAdInfo entity) {
                /**
                 * This callback is triggered when ad is clicked. The click is reported only once per show.
                 */
                ULLog.info(TAG, "onBannerClicked");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onBannerClicked", getAdvId()}));
                if (!clicked) {
                    clicked = true;
                    AdvManager.notifyClick(getAdvKey(), "点击广告", null, getShowParams());
                }
            }

            @Override
            public void onBannerShow(ATAdInfo entity) {
                /**
                 * This callback is triggered when ad is shown.
                 */
                ULLog.info(TAG, "onBannerShow");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onBannerShow", getAdvId()}));
            }

            @Override
            public void onBannerClose(ATAdInfo entity) {
                /**
                 * This callback is triggered when ad is closed.
                 * */
                ULLog.info(TAG, "onBannerClose");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onBannerClose", getAdvId()}));
                // A user close removes the banner view and starts a fresh load, so the next
                // showAdv has a new ad attached.
                setShowing(false);
                AdvManager.notifyClose(getAdvKey(), getShowParams());
                removeBannerViews();
                startLoad();
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo entity) {
                /**
                 * This callback is triggered when ad is auto refreshed with success.
                 * */
                ULLog.info(TAG, "onBannerAutoRefreshed");
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onBannerAutoRefreshed", getAdvId()}));
            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
                /**
                 * This callback is triggered when ad is auto refreshed with failure.
                 * */
                String errorMsg = ULAdvTopAttaches.getErrorMessage(adError);
                ULLog.error(TAG, "onBannerAutoRefreshFail:" + errorMsg);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "initAdv", "onBannerAutoRefreshFail", getAdvId(), errorMsg}));

                // Only the message is stored and an event sent; the showing flag and load state
                // are left unchanged here.
                errorMessage = errorMsg;
                sendEvent("eventShowToponAdvCallBack", "onBannerAutoRefreshFail:" + errorMsg);
            }
        };

        // The first load starts only after bannerListener exists, because doLoad attaches that
        // listener to the view.
        startLoad();
    }

    @Override
    protected void retryInit() {
        initAdv();
    }

    @Override
    public void onSdkInit(boolean isOk) {
        // The flag is stored even when false, so initAdv keeps returning early until a successful
        // init arrives.
        sdkReady = isOk;
        if (isOk) {
            initAdv();
        }
    }

    @Override
    public void destroyAdv() {
        removeBannerViews();
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    @Override
    public void closeAdv(JsonValue jsonValue) {
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "closeAdv", getAdvId()}));
        // Only hides the slot, while the close callback detaches the view and reloads; here the
        // banner view stays attached. The response then carries code 1.
        hideBanner();
        AdvManager.notifyClose(getAdvKey(), getShowParams());
        AdvManager.sendResponse(jsonValue, 1, "关闭广告");
    }

    /**
     * Creates a new FrameLayout on every call, sized to its content and pinned to the bottom
     * centre of containerLayout; containerLayout must already exist, which initAdv makes sure of
     * before calling this.
     */
    private void addContainer(Context context) {
        bannerContainer = new FrameLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bannerContainer.setVisibility(View.VISIBLE);
        containerLayout.addView(bannerContainer, lp);
    }

    private void showBanner() {
        // Raises the shared overlay above views added after it, so the banner is not drawn
        // underneath them.
        containerLayout.bringToFront();
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.VISIBLE);
        }
        setShowing(true);
        AdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowParams());
        AdvManager.notifyShowSuccess(getAdvKey(), "展示广告成功", null, getShowParams());
    }

    private void hideBanner() {
        setShowing(false);
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void removeBannerViews() {
        // Posted with runOnUiThread because Android allows view hierarchy changes only on the UI
        // thread; when called from another thread, the removal happens after this method returns.
        NorroViaManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerContainer != null) {
                    bannerContainer.removeAllViews();
                    bannerContainer.removeAllViewsInLayout();
                }
            }
        });

    }

    protected void doLoad() {
        // The banner view is created once and reused across loads, while the placement id and
        // listener are set again on each load.
        if (bannerView == null) {
            bannerView = new ATBannerView(NorroViaManager.getActivity());
        }
        bannerView.setPlacementId(getAdvId());
        bannerView.setBannerAdListener(bannerListener);

        float density = NorroViaManager.getActivity().getResources().getDisplayMetrics().density;
        // The height is a fixed 60 dp in pixels: density 2.75 gives (int) 165.0 = 165 px. In
        // portrait the width wraps the content.
        int containerH = (int) (60.f * density);
        FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, containerH);
        if (ULTool.isLandscape(NorroViaManager.getActivity())) {
            // In landscape the width is the screen width in dp times density, e.g. 800 dp at
            // density 2 gives 1600 px.
            int containerW = (int) (ULTool.getScreenWidthDp(NorroViaManager.getActivity()) * density);
            containerLP = new FrameLayout.LayoutParams(containerW, containerH);
        }

        // addView throws IllegalStateException if bannerView still has a parent, so it must have
        // been detached by removeBannerViews since the last load; bannerContainer is set only by
        // initAdv.
        bannerContainer.addView(bannerView, containerLP);

        bannerView.loadAd();
    }

    @Override
    public void preload() {
    }

    @Override
    public String getModuleName() {
        // The banner and the interstitial both report ULAdvTopAttaches as their module name.
        return ULAdvTopAttaches.class.getSimpleName();
    }

    protected void onReset() {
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
            // A show on a failed load reports the stored error and starts a new load, so a later
            // show can succeed once that load finishes.
            startLoad();
            return;
        }

        // Every state other than 2 and 3 falls through to here. Show params are stored before
        // display so the click and close callbacks report them, and clicked is reset so this
        // show's first click is counted.
        setShowParams(data);
        clicked = false;
        setShowing(true);

        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{TAG, "showAdv", getAdvId()}));

        showBanner();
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

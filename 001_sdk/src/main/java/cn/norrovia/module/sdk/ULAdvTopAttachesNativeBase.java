/*
 * Drives one TopOn native placement from SDK readiness to a banner on screen. After
 * onSdkInit(true), initAdv registers a loader factory for the ad key with the shared
 * NativeAdvManager. showAdv then asks that manager to load, and on success showBanner attaches the
 * item's view to the activity, fills it in and wires its clicks. A close, a destroy and each new
 * show all go through removeShown.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.AdvLoader;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.NativeAdvLoaderFactory;
import cn.norrovia.base.adv.NativeAdvManager;
import cn.norrovia.base.adv.NativeAdvResult;
import cn.norrovia.base.adv.NativeRenderItem;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.ResourceUtils;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.bumptech.glide.Glide;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A TopOn native ad. On its own it shows each loaded ad as a banner at the bottom of the game's
 * screen: a tap answers one click per show, its close mark closes it.
 */
public class ULAdvTopAttachesNativeBase extends ULAdvObjectBase {
    /**
     * Set in initAdv; it stays null until then, which is why showAdv checks advInitialized first.
     */
    protected NativeAdvManager nativeManager;
    /**
     * The item on screen, kept so that the next show, a close or a destroy can destroy it; it is
     * null when nothing is shown.
     */
    private NativeRenderItem shown;
    /**
     * Reset on each show, so only the first tap of each show is reported as a click.
     */
    private boolean clicked = false;

    public ULAdvTopAttachesNativeBase(String advId, String advType, String advKey) {
        super(advId, advType, advKey);
        setSourceName("ULToponAdv");
    }

    @Override
    public String getModuleName() {
        return ULAdvTopAttaches.class.getSimpleName();
    }

    @Override
    public void onSdkInit(boolean ok) {
        // The flag is stored even when false, so initAdv keeps returning early until a later true
        // arrives.
        sdkReady = ok;
        if (ok) {
            initAdv();
        }
    }

    @Override
    protected void initAdv() {
        // Runs once: a repeated onSdkInit(true) finds advInitialized set and returns.
        if (!sdkReady || advInitialized) {
            return;
        }
        advInitialized = true;
        nativeManager = ULAdvTopAttaches.getNativeAdvManager();
        // A factory is registered only if none exists for this key, so ad objects sharing a key
        // keep the first one.
        if (nativeManager.getRegistered(getAdvKey()) == null) {
            nativeManager.register(getAdvKey(), new NativeAdvLoaderFactory() {
                @Override
                public AdvLoader create(Activity act, String format, String adUnitId, AdvLoadListener callback) {
                    return new ToponNativeLoader(act, format, adUnitId, callback);
                }
            });
        }
    }

    @Override
    public void showAdv(JsonObject data) {
        if (!advInitialized) {
            notifyShowFail(data, "adv not init");
            return;
        }
        setShowParams(data);
        // loadState as set here: 2 while loading, 1 after success, 3 after failure.
        loadState = 2;
        // The activity is captured now, so the banner goes on the activity current at the show
        // request even if the load finishes later.
        final Activity activity = NorroViaManager.getActivity();
        nativeManager.load(activity, getAdvKey(), getAdvId(), data, new NativeAdvManager.LoadListener() {
            @Override
            public void onLoadFailed(JsonObject object, String adType, String adId, String message) {
                errorMessage = message;
                loadState = 3;
                AdvManager.reportLoadFail(getAdvKey(), message);
                notifyShowFail(object, message);
            }

            @Override
            public void onLoadSuccess(JsonObject object, String adType, String adId, NativeAdvResult adResult) {
                loadState = 1;
                AdvManager.reportLoadSuccess(getAdvKey());
                // The result is cast to NativeRenderItem, so the registered loader must hand back
                // that type; any other NativeAdvResult throws ClassCastException here.
                showBanner(activity, (NativeRenderItem) adResult, object);
            }
        });
    }

    private void showBanner(Activity activity, NativeRenderItem item, JsonObject data) {
        // Any earlier banner is removed first, so at most one banner per ad object is on screen.
        removeShown();
        shown = item;
        clicked = false;
        CustomNativeAd nativeAd = (CustomNativeAd) item.getAdObject();
        ViewGroup view = item.getAdView();
        // Full width, its own height, pinned to the bottom of the activity's content.
        activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ((TextView) view.findViewById(ResourceUtils.getViewId(activity, "ul_native_title"))).setText(getTitle(nativeAd));
        ((TextView) view.findViewById(ResourceUtils.getViewId(activity, "ul_native_desc"))).setText(getDesc(nativeAd));
        ((TextView) view.findViewById(ResourceUtils.getViewId(activity, "ul_native_ad_source"))).setText(getAdSource(nativeAd));
        Glide.with(activity).load(getIconUrl(nativeAd)).into((ImageView) view.findViewById(
                ResourceUtils.getViewId(activity, "ul_native_logo_image")));
        view.findViewById(ResourceUtils.getViewId(activity, "ul_native_content_layout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later taps in the same show are ignored until showBanner resets the flag.
                if (!clicked) {
                    clicked = true;
                    AdvManager.notifyClick(getAdvKey(), "点击广告", null, getShowParams());
                }
            }
        });
        view.findViewById(ResourceUtils.getViewId(activity, "ul_native_skip_text")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeShown();
                AdvManager.notifyClose(getAdvKey(), getShowParams());
            }
        });
        setShowing(true);
        // info carries the ad's fields to the show-success callback; the report call gets only the
        // request data.
        JsonObject info = new JsonObject().add("title", getTitle(nativeAd)).add("desc", getDesc(nativeAd))
                .add("url", getIconUrl(nativeAd)).add("targetTitle", getTargetTitle(nativeAd)).add("adSource", getAdSource(nativeAd));
        AdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", data);
        AdvManager.notifyShowSuccess(getAdvKey(), "展示广告成功", info, data);
    }

    private void removeShown() {
        setShowing(false);
        if (shown != null) {
            shown.destroy();
            shown = null;
        }
    }

    @Override
    protected void closeAdv(JsonValue data) {
        removeShown();
        AdvManager.notifyClose(getAdvKey(), getShowParams());
        // Unlike the close mark, a close request also gets a response with code 1.
        AdvManager.sendResponse(data, 1, "关闭广告");
    }

    @Override
    protected void destroyAdv() {
        removeShown();
    }

    /**
     * Each get* hook returns one CustomNativeAd field. showBanner uses them both for the labels
     * and for the info object, so an override changes both.
     */
    protected String getTitle(CustomNativeAd nativeAd) {
        return nativeAd.getTitle();
    }

    protected String getDesc(CustomNativeAd nativeAd) {
        return nativeAd.getDescriptionText();
    }

    protected String getIconUrl(CustomNativeAd nativeAd) {
        return nativeAd.getIconImageUrl();
    }

    protected String getTargetTitle(CustomNativeAd nativeAd) {
        return nativeAd.getCallToActionText();
    }

    protected String getAdSource(CustomNativeAd nativeAd) {
        return nativeAd.getAdFrom();
    }
}

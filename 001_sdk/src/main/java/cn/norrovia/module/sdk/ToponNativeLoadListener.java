/*
 * Handles the outcome of a TopOn native load started by ToponNativeLoader. On load it reads the ad
 * from the loader's atNative and inflates a layout chosen by the loader's scene. It puts an
 * ATNativeAdView inside that layout and prepares the ad with the content area as its click target.
 * A ToponNativeEventListener receives the ad's events from then on.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.utils.ResourceUtils;

import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;

/**
 * ATNative's load listener: a loaded ad gets its view, the splash layout or the banner layout, and
 * goes on as a CustomNativeAdItem, which whoever shows it puts on screen; either way the loader's
 * next request then starts.
 */
class ToponNativeLoadListener implements ATNativeNetworkListener {
    final ToponNativeLoader loader;
    final AdvLoadListener listener;
    final Activity context;

    ToponNativeLoadListener(ToponNativeLoader loader, AdvLoadListener listener, Activity context) {
        this.loader = loader;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onNativeAdLoaded() {
        NativeAd nativeAd = loader.atNative.getNativeAd();
        // A scene whose name begins with the splash class's simple name picks ul_native_splash.
        // Any other scene picks ul_native_banner.
        boolean splash = loader.scene.startsWith(ULAdvTopAttachesNativeSplash.class.getSimpleName());
        ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId(context, splash ? "ul_native_splash" : "ul_native_banner"), null);
        ATNativeAdView adView = new ATNativeAdView(context);
        // The ATNativeAdView is added at 1 by 1 pixel, so it is in the layout for prepare() while
        // the inflated layout's own views are what the user sees.
        content.addView(adView, new ViewGroup.LayoutParams(1, 1));
        View clickView = content.findViewById(ResourceUtils.getViewId(context, "ul_native_content_layout"));
        nativeAd.setNativeEventListener(new ToponNativeEventListener(this, adView));
        nativeAd.prepare(adView, clickView);
        listener.onLoadSuccess(new CustomNativeAdItem(context, nativeAd.getAdMaterial(), content, clickView, listener));
        loader.onRequestFinished();
    }

    @Override
    public void onNativeAdLoadFail(AdError adError) {
        listener.onLoadFailed(ULAdvTopAttaches.getErrorMessage(adError));
        loader.onRequestFinished();
    }
}

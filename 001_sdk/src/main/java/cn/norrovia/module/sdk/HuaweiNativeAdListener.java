/*
 * Turns the result of one Huawei native ad request into a call on the AdvLoadListener, then tells
 * HuaweiNativeLoader the request is over. On success, each ad stored under this listener's unit id
 * is registered on its own PPSNativeView. The views are gathered in one LinearLayout, which goes
 * out together with the list. On failure, only a message built from the error code goes out.
 */
package cn.norrovia.module.sdk;

import android.widget.LinearLayout;

import cn.norrovia.base.NorroVia;
import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.NativeAdvResult;

import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;
import com.huawei.openalliance.ad.views.PPSNativeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HuaweiNativeLoader's listener: the ads loaded for its unit id go on, each put on a native view,
 * or the error text does; either way the loader's next request then starts.
 */
class HuaweiNativeAdListener implements NativeAdListener {
    final HuaweiNativeLoader loader;
    final AdvLoadListener listener;
    final String adUnitId;

    HuaweiNativeAdListener(HuaweiNativeLoader loader, AdvLoadListener listener, String adUnitId) {
        this.loader = loader;
        this.listener = listener;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onAdsLoaded(Map<String, List<INativeAd>> ads) {
        // A null map, or no entry for adUnitId, gives an empty list. Success is then still
        // reported, with an empty layout, rather than a failure.
        List<INativeAd> loaded = ads == null || ads.get(adUnitId) == null ? new ArrayList<>() : ads.get(adUnitId);
        LinearLayout views = new LinearLayout(NorroVia.getApplication());
        for (INativeAd ad : loaded) {
            PPSNativeView view = new PPSNativeView(NorroVia.getApplication());
            view.register(ad);
            view.setOnNativeAdClickListener(new HuaweiNativeClickListener(this));
            views.addView(view);
        }
        listener.onLoadSuccess(new NativeAdvResult(loaded, views));
        loader.onRequestFinished();
    }

    @Override
    public void onAdFailed(int errorCode) {
        listener.onLoadFailed(ULAdvHuawei.getErrorMessage(errorCode));
        loader.onRequestFinished();
    }
}

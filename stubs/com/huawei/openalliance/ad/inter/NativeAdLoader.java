/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * the native loader. A load answers on the main thread after LOAD_MILLIS with 3 ads per slot
 * (test ads in test mode), numbered per loader; an empty slot id fails it with NO_AD.
 */
package com.huawei.openalliance.ad.inter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdLoader {
    public static final long LOAD_MILLIS = 300;
    public static final int NO_AD = 204;

    private final String[] adIds;
    private NativeAdListener listener;
    private int count = 0;

    public NativeAdLoader(Context context, String[] adIds) {
        this.adIds = adIds;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAds(final int deviceType, final boolean testMode) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Map<String, List<INativeAd>> ads = new HashMap<>();
            for (String adId : adIds) {
                if (adId == null || adId.isEmpty()) {
                    listener.onAdFailed(NO_AD);
                    return;
                }
                List<INativeAd> list = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    list.add(new INativeAd(adId, ++count, testMode));
                }
                ads.put(adId, list);
            }
            listener.onAdsLoaded(ads);
        }, LOAD_MILLIS);
    }
}

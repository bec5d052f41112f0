/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * the native ad loader: each request makes one ad, numbered per ATNative.
 */
package com.anythink.nativead.api;

import android.content.Context;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

public class ATNative {
    private final String placementId;
    private final ATNativeNetworkListener listener;
    private NativeAd nativeAd;
    private int count = 0;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void makeAdRequest() {
        ATSDK.load(placementId, () -> {
            nativeAd = new NativeAd(new CustomNativeAd(placementId, ++count));
            listener.onNativeAdLoaded();
        }, () -> listener.onNativeAdLoadFail(new AdError("4001", "placement id is empty")));
    }

    /** The ad of the last request. */
    public NativeAd getNativeAd() {
        return nativeAd;
    }
}

/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * a loaded native ad. Prepared on a view, it reports its impression once the view is on screen,
 * and a click on each tap of the click view.
 */
package com.anythink.nativead.api;

import android.view.MotionEvent;
import android.view.View;

import com.anythink.core.api.ATAdInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

public class NativeAd {
    private final CustomNativeAd material;
    private ATNativeEventListener listener;

    NativeAd(CustomNativeAd material) {
        this.material = material;
    }

    public CustomNativeAd getAdMaterial() {
        return material;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        this.listener = listener;
    }

    public void prepare(final ATNativeAdView view, View clickView) {
        final ATAdInfo info = new ATAdInfo(material.getPlacementId());
        clickView.setClickable(true);
        clickView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onAdClicked(view, info);
            }
            return false;
        });
        view.post(() -> {
            if (view.isShown()) {
                listener.onAdImpressed(view, info);
            }
        });
    }
}

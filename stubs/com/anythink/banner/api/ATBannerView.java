/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * a banner view. A loaded banner shows a plain box that can be tapped, and a close mark.
 */
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ATSDK.load(placementId, () -> {
            removeAllViews();
            ATAdInfo info = new ATAdInfo(placementId);
            float density = getResources().getDisplayMetrics().density;
            addView(ATSDK.plainView(getContext(), "Banner ad", Color.rgb(0, 90, 160),
                    v -> listener.onBannerClicked(info)), new LayoutParams((int) (320 * density), (int) (50 * density)));
            addView(ATSDK.plainView(getContext(), "X", Color.rgb(120, 0, 0), v -> listener.onBannerClose(info)),
                    new LayoutParams(80, 80, Gravity.END | Gravity.TOP));
            listener.onBannerLoaded();
            listener.onBannerShow(info);
        }, () -> listener.onBannerFailed(new AdError("4001", "placement id is empty")));
    }

    public void destroy() {
        removeAllViews();
    }
}

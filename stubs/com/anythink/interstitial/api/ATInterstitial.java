/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * an interstitial: shown, it covers the activity with a plain box that can be tapped and closed.
 */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean ready = false;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        ATSDK.load(placementId, () -> {
            ready = true;
            listener.onInterstitialAdLoaded();
        }, () -> listener.onInterstitialAdLoadFail(new AdError("4001", "placement id is empty")));
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        FrameLayout cover = new FrameLayout(activity);
        cover.addView(ATSDK.plainView(activity, "Interstitial ad", Color.rgb(0, 120, 60),
                v -> listener.onInterstitialAdClicked(info)));
        cover.addView(ATSDK.plainView(activity, "Close", Color.rgb(120, 0, 0), v -> {
            ((ViewGroup) cover.getParent()).removeView(cover);
            listener.onInterstitialAdClose(info);
        }), new FrameLayout.LayoutParams(200, 100));
        activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onInterstitialAdShow(info);
    }
}

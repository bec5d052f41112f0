/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * a rewarded video: shown, it covers the activity with a plain box that can be tapped and closed;
 * it plays for PLAY_MILLIS, then ends and rewards.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATRewardVideoAd {
    public static final long PLAY_MILLIS = 15000;

    private final String placementId;
    private ATRewardVideoListener listener;
    private boolean ready = false;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        ATSDK.load(placementId, () -> {
            ready = true;
            listener.onRewardedVideoAdLoaded();
        }, () -> listener.onRewardedVideoAdFailed(new AdError("4001", "placement id is empty")));
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable played = () -> {
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onReward(info);
        };
        FrameLayout cover = new FrameLayout(activity);
        cover.addView(ATSDK.plainView(activity, "Rewarded video", Color.rgb(90, 0, 140),
                v -> listener.onRewardedVideoAdPlayClicked(info)));
        cover.addView(ATSDK.plainView(activity, "Close", Color.rgb(120, 0, 0), v -> {
            handler.removeCallbacks(played);
            ((ViewGroup) cover.getParent()).removeView(cover);
            listener.onRewardedVideoAdClosed(info);
        }), new FrameLayout.LayoutParams(200, 100));
        activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onRewardedVideoAdPlayStart(info);
        handler.postDelayed(played, PLAY_MILLIS);
    }
}

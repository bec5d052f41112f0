/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * a splash ad. A load slower than FETCH_TIMEOUT_MILLIS reports a timeout (and still loads later);
 * shown, it fills the container with a plain box that can be tapped and a skip mark, and is
 * dismissed after SHOW_MILLIS.
 */
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATSplashAd {
    public static final long FETCH_TIMEOUT_MILLIS = 5000;
    public static final long SHOW_MILLIS = 5000;

    private final String placementId;
    private final ATSplashAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void loadAd() {
        Runnable timeout = listener::onAdLoadTimeout;
        handler.postDelayed(timeout, FETCH_TIMEOUT_MILLIS);
        ATSDK.load(placementId, () -> {
            handler.removeCallbacks(timeout);
            ready = true;
            listener.onAdLoaded(false);
        }, () -> {
            handler.removeCallbacks(timeout);
            listener.onNoAdError(new AdError("4001", "placement id is empty"));
        });
    }

    public void show(Activity activity, ViewGroup container) {
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        Runnable dismiss = () -> listener.onAdDismiss(info, new ATSplashAdExtraInfo());
        container.addView(ATSDK.plainView(activity, "Splash ad", Color.rgb(200, 100, 0), v -> listener.onAdClick(info)));
        container.addView(ATSDK.plainView(activity, "Skip", Color.DKGRAY, v -> {
            handler.removeCallbacks(dismiss);
            dismiss.run();
        }), new FrameLayout.LayoutParams(160, 80, Gravity.END | Gravity.TOP));
        listener.onAdShow(info);
        handler.postDelayed(dismiss, SHOW_MILLIS);
    }
}

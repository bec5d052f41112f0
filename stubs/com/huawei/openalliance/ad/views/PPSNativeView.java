/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * the view a native ad is registered with: a tap reports a click, and the ad's status changes
 * (it is shown) once the registered view is on screen.
 */
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.huawei.openalliance.ad.inter.data.INativeAd;

public class PPSNativeView extends FrameLayout {
    public interface OnNativeAdClickListener {
        void onClick(android.view.View view);
    }

    public interface OnNativeAdStatusChangedListener {
        void onStatusChanged();
    }

    private INativeAd ad;
    private OnNativeAdClickListener clickListener;
    private OnNativeAdStatusChangedListener statusListener;

    public PPSNativeView(Context context) {
        super(context);
    }

    public PPSNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void register(INativeAd ad) {
        this.ad = ad;
        setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        });
        post(() -> {
            if (isShown() && statusListener != null) {
                statusListener.onStatusChanged();
            }
        });
    }

    public void register(INativeAd ad, NativeVideoView videoView) {
        register(ad);
    }

    /** Accepted only for an app ad, which has an app to download. */
    public boolean register(AppDownloadButton button) {
        return ad != null && ad.isAppAd();
    }

    public void setOnNativeAdClickListener(OnNativeAdClickListener listener) {
        clickListener = listener;
    }

    public void setOnNativeAdStatusChangedListener(OnNativeAdStatusChangedListener listener) {
        statusListener = listener;
    }
}

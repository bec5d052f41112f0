/*
 * An immutable pair of a network's native ad object and the ViewGroup holding its rendered view.
 * The constructor checks neither for null.
 */
package cn.norrovia.base.adv;

import android.view.ViewGroup;

/**
 * A loaded native ad and the view it is shown in.
 */
public class NativeAdvResult {
    private final Object nativeAd;
    private final ViewGroup adView;

    public NativeAdvResult(Object nativeAd, ViewGroup adView) {
        this.nativeAd = nativeAd;
        this.adView = adView;
    }

    public Object getNativeAd() {
        return nativeAd;
    }

    public ViewGroup getAdView() {
        return adView;
    }
}

/*
 * Adds to NativeAdvResult a removal step and getAdObject, which returns the same object as
 * getNativeAd.
 */
package cn.norrovia.base.adv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A native ad rendered by the SDK into a view on screen.
 */
public class NativeRenderItem extends NativeAdvResult {
    public NativeRenderItem(Activity context, Object nativeAd, ViewGroup adViewContent, View adClickViewRoot,
                            AdvLoadListener listener) {
        super(nativeAd, adViewContent);
    }

    public Object getAdObject() {
        return getNativeAd();
    }

    /** Takes the ad's view off the screen. */
    public void destroy() {
        // Does nothing when there is no view or it is not attached, so repeated calls are
        // harmless.
        ViewGroup parent = getAdView() == null ? null : (ViewGroup) getAdView().getParent();
        if (parent != null) {
            parent.removeView(getAdView());
        }
    }
}

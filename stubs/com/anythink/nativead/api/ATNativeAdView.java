/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * the view the SDK tracks a native ad's impression with.
 */
package com.anythink.nativead.api;

import android.content.Context;
import android.widget.FrameLayout;

public class ATNativeAdView extends FrameLayout {
    public ATNativeAdView(Context context) {
        super(context);
    }
}

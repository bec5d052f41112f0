/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * the SDK entry. Loads answer on the main thread after loadDelayMillis (the network's latency).
 */
package com.anythink.core.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ATSDK {
    public static long loadDelayMillis = 300;
    /**
     * Does nothing in this stub, which ignores the context, app id and key, unlike TopOn's
     * ATSDK.init, which initializes the SDK with them.
     */
    public static void init(Context context, String appId, String appKey) {
    }

    /** Answers a load after the network's latency; an empty placement id fails it. */
    public static void load(String placementId, Runnable loaded, Runnable failed) {
        new Handler(Looper.getMainLooper()).postDelayed(
                placementId == null || placementId.isEmpty() ? failed : loaded, loadDelayMillis);
    }

    /** A plain ad view: a solid box with a word, tapped with onTap. */
    public static TextView plainView(Context context, String text, int color, View.OnClickListener onTap) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(onTap);
        return view;
    }
}

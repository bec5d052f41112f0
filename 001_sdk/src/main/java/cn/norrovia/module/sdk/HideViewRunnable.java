package cn.norrovia.module.sdk;

import android.view.View;

class HideViewRunnable implements Runnable {
    final ToponNativeEventListener eventListener;

    HideViewRunnable(ToponNativeEventListener eventListener)  {
        this.eventListener = eventListener;
    }

    @Override
    public void run() {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        this.eventListener.adView.setVisibility(View.INVISIBLE);
    }
}

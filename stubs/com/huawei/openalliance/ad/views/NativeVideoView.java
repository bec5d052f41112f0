/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * the video of a native ad: a play runs for VIDEO_MILLIS, then completes.
 */
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.huawei.openalliance.ad.inter.data.INativeAd;

public class NativeVideoView extends FrameLayout {
    public static final long VIDEO_MILLIS = 10000;

    public interface VideoEventListener {
        void onControlPanelHide(boolean flag, int time);

        void onControlPanelShow(boolean flag, int time);

        void onVideoComplete();

        void onVideoMute(boolean flag);

        void onVideoPause();

        void onVideoStart();

        void onVideoStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoEventListener listener;
    private boolean playing = false;
    private final Runnable complete = () -> {
        playing = false;
        listener.onVideoComplete();
    };

    public NativeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the ad, while the SDK's view takes the video it plays from this ad.
     */
    public void setNativeAd(INativeAd ad) {
    }

    public void setVideoEventListener(VideoEventListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
        listener.onVideoStart();
        handler.postDelayed(complete, VIDEO_MILLIS);
    }

    public void pause() {
        handler.removeCallbacks(complete);
        playing = false;
        listener.onVideoPause();
    }

    public void stop() {
        handler.removeCallbacks(complete);
        playing = false;
        listener.onVideoStop();
    }

    public void destroyView() {
        handler.removeCallbacks(complete);
        removeAllViews();
    }
}

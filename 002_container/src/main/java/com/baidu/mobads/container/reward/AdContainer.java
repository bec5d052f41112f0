/*
 * Holds one ad object and starts its reward video by posting a RewardVideoLauncher to the main
 * looper, so the launch runs later on the main thread, not inside showRewardVideo.
 */
package com.baidu.mobads.container.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mobads.container.activity.RewardActivityImpl;
import com.baidu.mobads.container.activity.RewardActivityImpl.ActivityCallback;

/**
 * The container of one reward-video ad.
 */
public class AdContainer {
    final Object adInstance;
    RewardActivityImpl activityImpl;

    public AdContainer(Object adInstance) {
        this.adInstance = adInstance;
    }

    /** Launches the reward-video activity on the main thread. */
    public void showRewardVideo(Context context, ActivityCallback callback) {
        // Nothing launches until the main looper runs this post, so a caller that needs the
        // activity started must let the looper run first.
        new Handler(Looper.getMainLooper()).post(new RewardVideoLauncher(this, callback, context));
    }
}

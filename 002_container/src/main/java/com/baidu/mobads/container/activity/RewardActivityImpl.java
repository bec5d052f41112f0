/*
 * Hands the ad object it was built with to a caller's callback when the hosting activity's
 * onCreate runs, and keeps no other state.
 */
package com.baidu.mobads.container.activity;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mobads.sdk.api.IActivityImpl;

/**
 * What the reward-video activity runs for one ad: it tells the caller when the activity exists.
 */
public class RewardActivityImpl implements IActivityImpl {

    public interface ActivityCallback {
        void onActivityCreated(Activity activity, Object adInstance);
    }

    private final Object adInstance;
    private final ActivityCallback callback;

    public RewardActivityImpl(Object adInstance, ActivityCallback callback) {
        this.adInstance = adInstance;
        this.callback = callback;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // A null callback is allowed; onCreate then does nothing.
        if (callback != null) {
            callback.onActivityCreated(activity, adInstance);
        }
    }
}

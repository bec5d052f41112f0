/*
 * Stand-in for the ad SDK's reward-video activity (the SDK is not in the project): it shows a
 * plain view and runs the IActivityImpl handed to it by setActivityImp when it is created.
 */
package com.bllll.mobads.sdk.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.mobads.sdk.api.IActivityImpl;

public class MobRewardVideoActivity extends Activity {
    private static IActivityImpl activityImp;

    public static void setActivityImp(IActivityImpl impl) {
        activityImp = impl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Reward video");
        setContentView(view);
        if (activityImp != null) {
            activityImp.onCreate(this, savedInstanceState);
        }
    }
}

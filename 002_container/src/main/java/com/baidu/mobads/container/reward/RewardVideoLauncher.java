/*
 * Opens the reward video activity as a Runnable: it loads the activity class by name, builds a
 * RewardActivityImpl from the owner's ad instance and the callback, stores it on the owner, and
 * registers it on that class through a static setter. Only after that does it start the activity,
 * so the activity can find its implementation when it is created.
 */
package com.baidu.mobads.container.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.mobads.container.activity.RewardActivityImpl;
import com.baidu.mobads.container.activity.RewardActivityImpl.ActivityCallback;
import com.baidu.mobads.container.util.ReflectionUtil;
import com.baidu.mobads.sdk.api.IActivityImpl;

class RewardVideoLauncher implements Runnable {
    final Context context;
    final AdContainer owner;
    final ActivityCallback callback;
    RewardVideoLauncher(AdContainer adContainer, ActivityCallback callback, Context context) {
        this.owner = adContainer;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void run() {
        // If any step in this block throws, the exception is only printed and the launch below
        // still runs.
        try {
            // Hand the activity implementation to the SDK's reward video activity before it is launched
            Class activityClass = ReflectionUtil.loadClass("com.bllll.mobads.sdk.api.MobRewardVideoActivity");
            this.owner.activityImpl = new RewardActivityImpl(this.owner.adInstance,callback);
            ReflectionUtil.invokeStatic(activityClass, "setActivityImp", new Class[]{IActivityImpl.class}, new Object[]{this.owner.activityImpl});
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(context, ReflectionUtil.loadClass("com.bllll.mobads.sdk.api.MobRewardVideoActivity"));
        // A context that is not an Activity, such as the application context, has no task to start
        // into, so Android requires FLAG_ACTIVITY_NEW_TASK for startActivity.
        if(!(context instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

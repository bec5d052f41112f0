/*
 * Narrows application-wide activity lifecycle events down to one activity class, matched by its
 * fully qualified name, and forwards each matching event to a no-op hook that subclasses override.
 * Each hook also gets that class name. Separately, the class keeps a started flag whose start and
 * stop calls run onStart and onStop only on a real change of state. The flag does not gate
 * forwarding: matching events reach the hooks whether or not start has been called.
 */
package com.baidu.mobads.container.v.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public abstract class RewardActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, LifecycleControl {

    /**
     * Volatile so that isStarted, which is not synchronized, sees the latest value written by
     * start or stop on another thread.
     */
    private volatile boolean started;

    public RewardActivityLifecycleCallbacks() {
        this.started = false;
    }

    @Override
    public synchronized void start() {
        if(!this.started) {
            this.started = true;
            this.onStart();
        }
    }

    @Override
    public synchronized void stop() {
        if(this.started) {
            this.started = false;
            this.onStop();
        }
    }

    /**
     * These hooks run inside the synchronized start and stop, holding this instance's lock, so an
     * override that blocks also holds up other start or stop calls.
     */
    protected void onStart() {
    }

    protected void onStop() {
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    // Only the SDK's reward video activity is forwarded to the callbacks below

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // The match uses the name string from getClass, which returns the runtime class. Any other
        // activity is ignored, including a subclass of the reward video activity, since its name
        // differs.
        if(activity.getClass()!=null && TextUtils.equals(activity.getClass().getName(),"com.bllll.mobads.sdk.api.MobRewardVideoActivity")){
            this.onCreated(activity, savedInstanceState,activity.getClass().getName());
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if(activity.getClass()!=null && TextUtils.equals(activity.getClass().getName(),"com.bllll.mobads.sdk.api.MobRewardVideoActivity")){
            this.onStarted(activity,activity.getClass().getName());
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if(activity.getClass()!=null && TextUtils.equals(activity.getClass().getName(),"com.bllll.mobads.sdk.api.MobRewardVideoActivity")){
            this.onStopped(activity,activity.getClass().getName());
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        if(activity.getClass()!=null && TextUtils.equals(activity.getClass().getName(),"com.bllll.mobads.sdk.api.MobRewardVideoActivity")){
            this.onSaveState(activity,outState,activity.getClass().getName());
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if(activity.getClass()!=null && TextUtils.equals(activity.getClass().getName(),"com.bllll.mobads.sdk.api.MobRewardVideoActivity")){
            this.onResumed(activity,activity.getClass().getName());
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if(activity.getClass()!=null && TextUtils.equals(activity.getClass().getName(),"com.bllll.mobads.sdk.api.MobRewardVideoActivity")){
            this.onPaused(activity,activity.getClass().getName());
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if(activity.getClass()!=null && TextUtils.equals(activity.getClass().getName(),"com.bllll.mobads.sdk.api.MobRewardVideoActivity")){
            this.onDestroyed(activity,activity.getClass().getName());
        }
    }
    /**
     * Default hooks do nothing, so a subclass overrides only the events it needs. The name
     * argument is always the matched activity class name.
     */
    public void onPaused(@NonNull Activity activity, String name) {
    }

    public void onStopped(@NonNull Activity activity, String name) {
    }

    public void onSaveState(@NonNull Activity activity, @NonNull Bundle outState,  String name) {
    }

    public void onDestroyed(@NonNull Activity activity, String name) {
    }

    public void onResumed(@NonNull Activity activity, String name) {
    }

    public void onStarted(@NonNull Activity activity, String name) {
    }
    public void onCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState, String name) {
    }
}

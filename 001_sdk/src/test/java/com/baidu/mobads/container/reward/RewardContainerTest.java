/*
 * Tests how a reward-video container opens its activity and how lifecycle callbacks filter
 * activities. AdContainer.showRewardVideo starts MobRewardVideoActivity and keeps an activityImpl;
 * when that activity is created, the callback receives the container's ad. Registered
 * RewardActivityLifecycleCallbacks forward events only for the reward activity. Repeated start or
 * stop calls take effect once.
 */
package com.baidu.mobads.container.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mobads.container.v.lifecycle.RewardActivityLifecycleCallbacks;
import com.bllll.mobads.sdk.api.MobRewardVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardContainerTest {

    @Test
    public void launchHandsANewImplToTheRewardActivity() {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> created = new ArrayList<>();
        AdContainer container = new AdContainer("ad-1");
        // The callback records the ad it receives. It runs only once the started activity is
        // created below.
        container.showRewardVideo(app, (activity, ad) -> created.add(ad));
        // The launch is posted to the main looper, so the looper must be idled before the started
        // intent can be read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MobRewardVideoActivity.class.getName(), intent.getComponent().getClassName());
        // Started from the Application, the intent carries FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when an activity is started from outside an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(container.activityImpl);
        // Creating the activity from that intent delivers the impl, and the callback receives the
        // ad id ad-1.
        Robolectric.buildActivity(MobRewardVideoActivity.class, intent).setup();
        assertEquals("[ad-1]", created.toString());

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Started from an Activity, the flag is left off. A null callback is accepted here.
        container.showRewardVideo(from, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Shadows.shadowOf(from).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void lifecycleReachesCallbacksForTheRewardActivityOnly() {
        List<String> heard = new ArrayList<>();
        // Each override appends a label, so the final list shows which events arrived and in what
        // order.
        RewardActivityLifecycleCallbacks callbacks = new RewardActivityLifecycleCallbacks() {
            @Override
            protected void onStart() {
                heard.add("start");
            }

            @Override
            protected void onStop() {
                heard.add("stop");
            }

            @Override
            public void onCreated(Activity activity, Bundle state, String name) {
                heard.add("created");
            }

            @Override
            public void onStarted(Activity activity, String name) {
                heard.add("started");
            }

            @Override
            public void onResumed(Activity activity, String name) {
                heard.add("resumed");
            }

            @Override
            public void onPaused(Activity activity, String name) {
                heard.add("paused");
            }

            @Override
            public void onStopped(Activity activity, String name) {
                heard.add("stopped");
            }

            @Override
            public void onSaveState(Activity activity, Bundle state, String name) {
                heard.add("saved");
            }

            @Override
            public void onDestroyed(Activity activity, String name) {
                heard.add("destroyed:" + name);
            }
        };
        // Calling start twice, and later stop twice, adds one label each, as the expected list
        // shows.
        callbacks.start();
        callbacks.start();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks);

        // A plain Activity goes through a full lifecycle but adds nothing to the list.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(MobRewardVideoActivity.class).setup().pause().saveInstanceState(new Bundle())
                .stop().destroy();
        assertTrue(callbacks.isStarted());
        callbacks.stop();
        callbacks.stop();

        // Each event appears once, for the reward activity only, between start and stop;
        // onDestroyed receives the activity's class name.
        assertEquals("[start, created, started, resumed, paused, saved, stopped, destroyed:"
                + MobRewardVideoActivity.class.getName() + ", stop]", heard.toString());
        // assertSame with false compares boxed Booleans. This holds because autoboxing false
        // always yields Boolean.FALSE.
        assertSame(false, callbacks.isStarted());
    }
}

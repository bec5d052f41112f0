/*
 * Registers RewardActivityLifecycleCallbacks on the application and asks an AdContainer to show a
 * reward video. It idles the main looper so the posted launch runs, then builds the started
 * activity from the recorded Intent and takes it from create to destroy, printing each lifecycle
 * callback. start is called before the callbacks are registered, and stop after the activity is
 * destroyed.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mobads.container.reward.AdContainer;
import com.baidu.mobads.container.v.lifecycle.RewardActivityLifecycleCallbacks;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The ad SDK's part for the reward-video container: it registers lifecycle callbacks, makes an
 * AdContainer for an ad, shows the reward video, and drives the activity through its lifecycle.
 */
public class RewardContainerExample {

    static void run(Application application) {
        RewardActivityLifecycleCallbacks callbacks = new RewardActivityLifecycleCallbacks() {
            @Override
            protected void onStart() {
                System.out.println("  <- lifecycle callbacks started");
            }

            @Override
            public void onCreated(Activity activity, Bundle savedInstanceState, String name) {
                System.out.println("  <- onCreated " + name);
            }

            @Override
            public void onResumed(Activity activity, String name) {
                System.out.println("  <- onResumed " + name);
            }

            @Override
            public void onPaused(Activity activity, String name) {
                System.out.println("  <- onPaused " + name);
            }

            @Override
            public void onDestroyed(Activity activity, String name) {
                System.out.println("  <- onDestroyed " + name);
            }
        };
        callbacks.start();
        application.registerActivityLifecycleCallbacks(callbacks);

        System.out.println("-> show reward video of ad \"reward-ad-1\"");
        new AdContainer("reward-ad-1").showRewardVideo(application,
                (activity, ad) -> System.out.println("  <- activity created for " + ad + ": " + activity.getClass().getName()));
        // showRewardVideo only posts to the main looper, so idle must run that post before the
        // started Intent is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent = Shadows.shadowOf(application).getNextStartedActivity();
        // Prints the Intent's flags in hex, as the launch set them.
        System.out.println("  <- started " + intent.getComponent().getClassName() + " flags=0x" + Integer.toHexString(intent.getFlags()));
        // The activity class comes from the Intent's component name, so it must be on the
        // classpath; setup runs create, start and resume, and the chained calls then take the
        // activity down to destroy.
        ActivityController<Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        controller.pause().stop().destroy();
        callbacks.stop();
    }

    /**
     * Loads the class named by the Intent's component and throws IllegalStateException if it is
     * missing; the cast to Activity is not checked.
     */
    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

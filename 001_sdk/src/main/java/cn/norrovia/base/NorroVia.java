/*
 * Keeps the running Application in a static field and starts the SDK manager as soon as the
 * process creates it.
 */
package cn.norrovia.base;

import android.app.Application;

/**
 * The application the host starts: it sets NorroViaManager going.
 */
public class NorroVia extends Application {
    private static Application application;

    public static Application getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        NorroViaManager.init(this);
    }
}

package com.ss.lib_ads.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AdUtils {
    private static Application application;

    /**
     * Keeps the application and registers the callbacks that keep ActivityProvider's current activity.
     */
    public static void init(Application app) {
        application = app;
        // Each call to init registers another set of callbacks.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on both create and resume, so the activity returned to becomes current
                // again.
                ActivityProvider.currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityProvider.currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when it is the current one, so destroying a background activity
                // keeps the one in front.
                if (ActivityProvider.currentActivity == activity) {
                    ActivityProvider.currentActivity = null;
                }
            }
        });
    }
}

package com.ss.lib_ads.utils;

import android.app.Activity;

/**
 * The activity in front, kept by the lifecycle callbacks that AdUtils.init registers.
 */
public class ActivityProvider {
    /**
     * Package-private so only AdUtils writes it. Null before the first activity and after that
     * activity is destroyed.
     */
    static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Activity getActivity() {
        return getCurrentActivity();
    }
}

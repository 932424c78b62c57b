package com.ss.lib_ads.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by AdsManager.initAds for screen on, screen off and user present; keeps whether the screen is on.
 */
public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Starts true, so the screen counts as on before the first broadcast.
     */
    private static boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            screenOn = true;
        }
    }

    public static boolean isScreenOn() {
        return screenOn;
    }
}

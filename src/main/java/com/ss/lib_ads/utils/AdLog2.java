package com.ss.lib_ads.utils;

import android.util.Log;

/**
 * Second logger of the ads library, under its own tag; debug() follows AdLog's debug flag.
 */
public class AdLog2 {
    private static final String TAG = "AdLog2";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        // Follows AdLog.setDebug, so one call switches both loggers.
        if (AdLog.isDebug) {
            Log.d(TAG, msg);
        }
    }
}

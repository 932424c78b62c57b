package com.ss.lib_ads.utils;

import android.util.Log;

/**
 * The ads library's logger: android.util.Log under a tag; debug() only while setDebug(true).
 */
public class AdLog {
    private static final String TAG = "AdLog";
    /**
     * Package-private so AdLog2 shares this flag.
     */
    static boolean isDebug = false;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * d() logs whatever the flag says; only debug() checks isDebug.
     */
    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }
}

package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's page-session agent: keeps the context last resumed (cleared
 * when that context pauses).
 */
public class MobclickAgent {
    public static Context resumedContext;

    public static void onResume(Context context) {
        resumedContext = context;
    }

    public static void onPause(Context context) {
        if (resumedContext == context) {
            resumedContext = null;
        }
    }
}

package com.ss.lib_ads.utils;

import android.content.Context;

public class AdViewUtils {
    public static int px2dp(Context context, int px) {
        // Adding 0.5 rounds to nearest: 101 px at density 2.0 is 50.5, which gives 51.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

// Stand-in for the ad mediation SDK: init answers on the main looper, success with an app id and an app name, else failure with a code.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    /**
     * The code init fails with when the app id or the app name is empty.
     */
    private static final int ERROR_NO_APP = -1;

    public static void init(Context context, String appId, String appName, MIMOAdSdkConfig config,
                            IMediationConfigInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appName)) {
                listener.onFailed(ERROR_NO_APP);
            } else {
                listener.onSuccess();
            }
        });
    }
}

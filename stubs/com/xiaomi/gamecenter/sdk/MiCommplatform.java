package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/**
 * Stand-in for the game-centre SDK's platform entry (sign-in service): answers are posted to the
 * main looper, never given inside the call. Login answers code 0 with an account, exit answers
 * 10001; the system properties stub.mi.login.code / stub.mi.exit.code choose another code.
 */
public class MiCommplatform {
    private static MiCommplatform instance;
    public boolean userAgreed;
    private int loginCount;

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public void onUserAgreed(Context context) {
        userAgreed = true;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = Integer.getInteger("stub.mi.login.code", 0);
        final MiAccountInfo account = code == 0
                ? new MiAccountInfo(activity.getPackageName(), "session-" + (++loginCount)) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(code, account);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        final int code = Integer.getInteger("stub.mi.exit.code", 10001);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(code);
            }
        });
    }
}

// Stand-in for the pay SDK's internals: the static device helpers SdkInfo and DynamicConfig call
// (locale, model, OS, brand, density, Android version), a task run on a named thread with a time
// limit, and the draw of the bucket factor. Names kept as the callers write them.
package com.alipay.sdk.m.u;

import android.content.Context;
import android.os.Build;

import java.util.Locale;
import java.util.Random;

public class OooO00o_2 {
    private static final ThreadLocal<Boolean> guarded = new ThreadLocal<>();

    /** Locale. */
    public static String OoooO0() {
        return Locale.getDefault().toString();
    }

    /** Model. */
    public static String Oooo0oo() {
        return Build.MODEL;
    }

    /** OS. */
    public static String Oooo00o(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** Brand. */
    public static String OoooO00(Context context) {
        return Build.BRAND;
    }

    /** Screen density. */
    public static String OoooO0O(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().density);
    }

    /** Android version (API level). */
    public static String OooOoo0(Context context) {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Runs the task on a new thread of that name and waits up to ms for it; true when it finished
     * in time. A task still running goes on.
     */
    public static boolean OooOo0(int ms, final Runnable task, String name) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                guarded.set(Boolean.TRUE);
                task.run();
            }
        }, name);
        thread.start();
        try {
            thread.join(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    /** Whether the current thread is one that OooOo0 started. */
    public static boolean OoooOo0() {
        return guarded.get() != null;
    }

    /** Draws a bucket factor from 0 to 99. */
    public static int OooO00o() {
        return new Random().nextInt(100);
    }
}

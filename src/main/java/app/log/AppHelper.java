package app.log;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * App-wide helpers: logging, manifest meta-data, the current activity and the flag the banner loop
 * reads (enabled while MainActivity is resumed).
 */
public class AppHelper {
    public static final String TAG = "AppHelper";

    public static String currentActivityName = "";
    public static String umengAppKey = "";
    public static boolean enabled = false;
    public static Activity currentActivity;

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    // 渠道取自清单 meta-data UMENG_CHANNEL
    public static String getChannel(Context context) {
        return getStringMetaData(context, "UMENG_CHANNEL");
    }

    public static void setCurrentActivityName(String name) {
        currentActivityName = name;
    }

    // 友盟 appkey 取自清单 meta-data UMENG_APPKEY，读取后保存
    public static String loadUmengAppKey(Context context) {
        umengAppKey = getStringMetaData(context, "UMENG_APPKEY");
        return umengAppKey;
    }

    public static String getUmengAppKey() {
        return umengAppKey;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static Object getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            logError("meta-data " + name + ": " + e);
            return null;
        }
    }

    public static String getStringMetaData(Context context, String name) {
        Object value = getMetaData(context, name);
        return value == null ? null : String.valueOf(value);
    }

    public static Boolean getBooleanMetaData(Context context, String name) {
        Object value = getMetaData(context, name);
        return value == null ? null : Boolean.valueOf(String.valueOf(value));
    }
}

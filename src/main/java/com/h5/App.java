/*
 * Application subclass that sets up process-wide state and starts ad setup. It keeps the base
 * context and the instance in static fields. It counts started activities to log switches between
 * foreground and background, and enables or disables AppHelper when MainActivity resumes or
 * pauses. In the main process only, onCreate reads the channel, starts OAID when permissions are
 * complete, and starts a retry loop on the shared handler. That loop keeps calling initAd, with a
 * growing delay, until the stored privacy flag lets it mark ads as initialized. Analytics get a
 * full init once privacy is agreed and only a pre-init before that.
 */
package com.h5;

import app.log.AppHelper;
import app.log.OaidHelper;
import app.log.PrefStore;
import app.log.PrivacySettings;
import app.log.ProcessUtils;

import ads.manager.AdCallback;
import ads.manager.AdsManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDex;

import com.h5.activity.MainActivity;
import com.ss.lib_ads.utils.AdLog;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class App extends Application {

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class;
     * scheduleInit and initRetryTask both post to it.
     */
    public static Handler handler = new Handler();
    public static Context appContext;
    public static App instance;
    public static String channel = "";
    // 是否已经初始化广告
    public static boolean adInitialized = false;
    /**
     * Delay in milliseconds before the next initRetryTask run. It starts at 500 and grows by 100
     * after each run that leaves ads uninitialized, so the runs come 500, then 600, then 700 ms
     * apart.
     */
    public static long initDelay = 500; // 初始延迟
    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means no activity is
     * visible.
     */
    public int activeCount = 0;  //判断前后台切换的计数

    /**
     * On Android P and later, gets the current ActivityThread by reflection and sets its
     * mHiddenApiWarningShown field to true, so the framework treats that warning as already shown.
     * Earlier releases return at once. Any reflection failure is only printed, so startup carries
     * on.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public final void disableHiddenApiWarning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run calls initAd with the stored channel. If the privacy check failed, adInitialized is
     * still false, so the delay grows by 100 ms and this same Runnable is posted again. The chain
     * ends only once initAd gets past its privacy check.
     */
    public static Runnable initRetryTask = new Runnable() {
        @Override
        public void run() {
            initAd("", getChannel()); // 尝试初始化
            if (!isAdInitialized()) {
                addInitDelay(100); // 如果未初始化，延迟时间增加
                getHandler().postDelayed(this, getInitDelay()); // 再次安排新的延迟任务
            }
        }
    };

    /**
     * One callback set drives everything here: start and stop events update the foreground count
     * and the current activity name, and MainActivity's resume and pause events enable and disable
     * AppHelper.
     */
    public final void registerLifecycleCallbacks() {
        ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                AppHelper.logInfo("onActivityStopped:" + getActiveCount(App.this) + " activity=" + activity);
                decrementActiveCount(App.this);

                // 异常数据处理
                if (getActiveCount(App.this) < 0) {
                    // Clamps the count back to 0 when a stop arrives without a matching start, so
                    // the next start still sees 0 and logs the switch to foreground.
                    setActiveCount(App.this, 0);
                }
                if (getActiveCount(App.this) == 0) {
                    // "切换到后台"
                    AppHelper.logInfo("切到后台");
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                String className = activity.getClass().getName();
                AppHelper.setCurrentActivityName(className);
                AppHelper.logInfo("onActivityStarted:" + getActiveCount(App.this) + " activity=" + activity + " className=" + className);
                // Checked before the increment, so only the step from 0 to 1 logs the switch to
                // foreground.
                if (getActiveCount(App.this) == 0) {
                    // "切换到前台"
                    AppHelper.logInfo("切到前台");
                }
                incrementActiveCount(App.this);
            }

            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                String fullClassName = activity.getClass().getName();
                AppHelper.setCurrentActivityName(fullClassName);
                AppHelper.logInfo("onActivityResumed:" + fullClassName + "," + MainActivity.class.getCanonicalName());
                // The full class name is compared here, while onActivityPaused compares simple
                // names; both ignore case.
                if (fullClassName.equalsIgnoreCase(MainActivity.class.getCanonicalName())) {
                    AppHelper.enable();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppHelper.logInfo("onActivityPaused:" + activity);
                if (activity.getClass().getSimpleName().equalsIgnoreCase(MainActivity.class.getSimpleName())) {
                    AppHelper.disable();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // appContext holds the base context passed in, not getApplicationContext(). MultiDex is
        // installed here, before onCreate, so classes in secondary dex files can be loaded by the
        // code that follows.
        appContext = base;
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        disableHiddenApiWarning();
        instance = this;
        registerLifecycleCallbacks();
        // Only the process whose name equals the package name goes on to set up the channel, OAID,
        // the ad retry loop and analytics.
        if (ProcessUtils.getProcessName(this).equals(getPackageName())) {
            channel = AppHelper.getChannel(this);
            if (PrivacySettings.isPermissionCompleted()) {
                OaidHelper.init(getApplicationContext());
            }
            // The retry loop starts whatever the privacy state is, and it keeps polling until the
            // isAgreePrivacy preference becomes true.
            scheduleInit();
            // 友盟初始化/同意隐私政策之后再使用
            String appKey = AppHelper.loadUmengAppKey(this);
            // Privacy here comes from PrivacySettings, while initAd reads the isAgreePrivacy
            // preference directly from PrefStore.
            if (PrivacySettings.isPrivacyAgreed()) {
                AppHelper.logInfo("app channel=" + channel + " umeng=" + appKey);
                UMConfigure.init(this, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
                UMConfigure.setLogEnabled(false);
            } else {
                UMConfigure.preInit(this, appKey, channel);
            }
        }
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Reads isAgreePrivacy from the default PrefStore, using false when it is absent. Without
     * agreement it only logs and returns, so adInitialized stays false. With agreement it sets
     * adInitialized before calling AdsManager.initAds and logs whatever initAds returns. adConfig
     * is only logged.
     */
    public static void initAd(String adConfig, String channel) {
        boolean agreedPrivacy = PrefStore.getDefault().getBoolean("isAgreePrivacy", false);
        AdLog.log("adCfg:" + adConfig + ",channel:" + channel + ", agree:" + agreedPrivacy);
        if (!agreedPrivacy) {
            AdLog.log("InitAd adCfg:" + adConfig + ",channel:" + channel + ", not agree");
            return;
        }
        adInitialized = true;
        AdLog.log("InitAd1 adCfg:" + adConfig + ",channel:" + channel + ",ret="
                + AdsManager.getInstance().initAds(getInstance(), null, new AdCallback() {
            @Override
            public void onClose() {

            }

            @Override
            public void onCloseWithMessage(String message) {

            }
        }));
    }

    /**
     * Posts initRetryTask once, after the current initDelay.
     */
    public static void scheduleInit() {
        handler.postDelayed(initRetryTask, initDelay);
    }

    public static String getChannel() {
        return channel;
    }

    public static boolean isAdInitialized() {
        return adInitialized;
    }

    /**
     * Adds time to the shared delay and returns the new total.
     */
    public static long addInitDelay(long time) {
        initDelay += time;
        return initDelay;
    }

    public static long getInitDelay() {
        return initDelay;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static int getActiveCount(App app) {
        return app.activeCount;
    }

    public static int setActiveCount(App app, int activeCount) {
        return app.activeCount = activeCount;
    }

    /**
     * Post-increment returns the value from before the change, for example 0 when going from 0 to
     * 1; the callers ignore the return.
     */
    public static int incrementActiveCount(App app) {
        return app.activeCount++;
    }

    /**
     * Also returns the old value; the stop callback checks for a negative count afterwards.
     */
    public static int decrementActiveCount(App app) {
        return app.activeCount--;
    }
}

/*
 * Sets up each created activity for fullscreen display and, when the first activity seen is
 * MainActivity in the app's main process, lays a full-screen splash image over its content. The
 * splash is removed by whichever fires first: a 10-second delay posted on the splash view, or a
 * 200 ms poll on the shared static Handler that waits for AdsManager to report its SDK ready.
 * Static fields hold the current activity, the splash view and a removed flag, so the splash is
 * removed at most once per process.
 */
package app.splash;

import app.log.WebViewLauncher;
import app.log.AppHelper;

import ads.manager.AdsManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.h5.activity.MainActivity;

import java.util.List;

public class SplashManager {
    /**
     * Null until the first activity arrives; onActivityCreated uses that null to tell the first
     * activity apart from later ones.
     */
    public static Activity currentActivity;

    /**
     * new Handler() binds to the looper of the thread that loads this class, so the splash polling
     * runs on that thread.
     */
    public static Handler handler = new Handler();

    public static View splashView = null;
    /**
     * Once true, removeSplash returns at once, so both the timeout and the readiness poll can call
     * it safely; nothing here resets it.
     */
    public static boolean splashRemoved = false;

    // Polls every 200 ms until the ads SDK is ready, then removes the splash
    public static Runnable splashCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Keeps re-posting itself even after the 10-second timeout has removed the splash;
            // when the SDK is finally ready, removeSplash just returns early.
            if (!AdsManager.getInstance().isSdkReady()) {
                getHandler().postDelayed(this, 200);
                return;
            }
            removeSplash();
        }
    };


    /**
     * Scans the running processes for a matching pid; returns null when the system gives no list
     * or when no entry matches.
     */
    public static String getProcessNameByPid(Context context, int pid) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    public static void postSplashCheck() {
        getHandler().postDelayed(splashCheckRunnable, 200);
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void onActivityCreated(Activity activity) {
        if (activity == null) {
            return;
        }

        // Fullscreen, display cutout and immersive mode
        setupWindow(activity);

        // The first activity initializes everything
        // Init SDKs and show splash
        if (currentActivity == null) {
            // WebViewLauncher gets only the first activity as its context; later activities do not
            // replace it.
            WebViewLauncher.getInstance().setContext(activity);
            setCurrentActivity(activity);

            // getLocalClassName is the class name relative to the package and is compared
            // case-insensitively with MainActivity's canonical name; the splash is shown only when
            // they match.
            if (activity.getLocalClassName().equalsIgnoreCase(MainActivity.class.getCanonicalName())) {
                addSplashIfMainProcess(activity);
            }
        } else {
            setCurrentActivity(activity);
        }
    }

    public static void addSplashIfMainProcess(Activity activity) {

        if (isMainProcess(activity)) {
            AppHelper.logInfo("addSplashLayer ");
            addSplashLayer(activity);
        }

    }

    public static View createSplashView(Activity activity) {
        View view = null;
        // Looks up the drawable by name at runtime; getIdentifier returns 0 when it is missing, so
        // no splash is added and only an error is logged.
        int id = activity.getResources().getIdentifier("bg_splash_game", "drawable", activity.getPackageName());
        if (id > 0) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(lp);
            imageView.setImageResource(id);
            view = imageView;
        }

        return view;
    }

    public static void addSplashLayer(Activity activity) {

        View splash = createSplashView(activity);
        if (splash != null) {
            splashView = splash;
            // addContentView places the image on top of the existing content instead of replacing
            // it.
            activity.addContentView(splashView,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // Fallback that removes the splash after 10 000 ms even if the SDK never reports
            // ready.
            splashView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeSplash();
                }
            }, 10000);
            postSplashCheck();
        } else {
            AppHelper.logInfo("bg_splash_game err");
        }


    }


    public static void setCutoutMode(Activity activity) {
        // Cutout mode exists from API 28; short-edges lets the window draw into the cutout along
        // the short edges of the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }


    public static String getCurrentProcessName(Context context) {
        return getProcessNameByPid(context, android.os.Process.myPid());
    }

    public static void hideSystemUi(Activity activity) {
        // Immersive sticky hides the status and navigation bars and brings them back only briefly
        // after a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

            activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }


    public static boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        AppHelper.logInfo("packageName = " + packageName);
        String processName = getCurrentProcessName(context);
        AppHelper.logInfo("processName = " + processName);
        // The main process is named after the package; a null process name makes this false, so no
        // splash is shown.
        return packageName.equals(processName);
    }

    public static void removeSplash() {
        if (splashRemoved) {
            return;
        }

        if (splashView != null) {
            // The view is made invisible, not detached, so it stays in the hierarchy.
            splashView.setVisibility(View.INVISIBLE);
            splashView = null;
        }
        AppHelper.logInfo("removeSplash ShowSplash");
        splashRemoved = true;


    }


    /**
     * Called for every created activity, not just the first.
     */
    public static void setupWindow(Activity activity) {

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setCutoutMode(activity);
        hideSystemUi(activity);

    }

    public static void setCurrentActivity(Activity activity) {
        if (currentActivity != activity) {
            currentActivity = activity;
        }
    }

}

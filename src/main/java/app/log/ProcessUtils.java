package app.log;

import android.content.Context;

import app.splash.SplashManager;

/**
 * 进程相关工具
 */
public class ProcessUtils {
    // 当前进程名，主进程即包名
    public static String getProcessName(Context context) {
        // Passes the same context to SplashManager.getCurrentProcessName.
        return SplashManager.getCurrentProcessName(context);
    }
}

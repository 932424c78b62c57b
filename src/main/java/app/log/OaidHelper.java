package app.log;

import android.content.Context;

/**
 * 设备标识（OAID）初始化。代码中没有读取设备标识的地方，标识 SDK 也无法获得，这里只记录初始化已执行。
 */
public class OaidHelper {
    /**
     * Only logs the package name; context must not be null.
     */
    public static void init(Context context) {
        AppHelper.logInfo("OaidHelper init: " + context.getPackageName());
    }
}

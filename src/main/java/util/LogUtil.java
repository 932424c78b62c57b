package util;

import android.util.Log;

public class LogUtil {

    public static void printException(Throwable t) {
        // Warn level with the stack trace, always under the fixed tag PaySdk.
        Log.w("PaySdk", t);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}

package extras;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import runtime.PayContext;

/**
 * The extra block at the end of the user agent: the device identifier and the app's environment.
 */
public class ExtraInfoBuilder {

    public static String buildEnv(PayContext payContext, Context context) {
        // payContext is not used. An example result is "pkg=x,sdk=30".
        return "pkg=" + context.getPackageName() + ",sdk=" + Build.VERSION.SDK_INT;
    }

    /**
     * The non-empty parts joined by ","; "" when both are empty.
     */
    public static String build(PayContext payContext, Context context, String identifier, String env) {
        if (TextUtils.isEmpty(identifier)) {
            return TextUtils.isEmpty(env) ? "" : env;
        }
        // Identifier "abc" with env "pkg=x,sdk=30" gives "id=abc,pkg=x,sdk=30". An empty env gives
        // "id=abc".
        return TextUtils.isEmpty(env) ? "id=" + identifier : "id=" + identifier + "," + env;
    }
}

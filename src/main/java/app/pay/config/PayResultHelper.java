/*
 * Keeps a static result string and an enabled flag, and builds result text in the
 * resultStatus/memo/result form. Each message helper looks up a status through c and passes that
 * status's two values to formatResult with an empty result part.
 */
package app.pay.config;

import com.alipay.sdk.m.j.c;

public class PayResultHelper {
    public static String result;
    public static boolean enabled = false;

    public static void setResult(String result) {
        PayResultHelper.result = result;
    }

    public static void setEnabled(boolean enabled) {
        PayResultHelper.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getResult() {
        return result;
    }

    /**
     * 重复请求
     */
    public static String getDoubleRequestMessage() {
        c status = c.b(c.DOUBLE_REQUEST.b());
        return formatResult(status.b(), status.a(), "");
    }

    /**
     * 取消支付
     */
    public static String getCanceledMessage() {
        c status = c.b(c.CANCELED.b());
        return formatResult(status.b(), status.a(), "");
    }

    /**
     * 参数错误
     */
    public static String getParamsErrorMessage() {
        c status = c.b(c.PARAMS_ERROR.b());
        return formatResult(status.b(), status.a(), "");
    }

    /**
     * Values are inserted without escaping, so braces or semicolons in memo pass through
     * unchanged. Example: formatResult(100, "x", "") gives
     * "resultStatus={100};memo={x};result={}".
     */
    public static String formatResult(int resultStatus, String memo, String result) {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}

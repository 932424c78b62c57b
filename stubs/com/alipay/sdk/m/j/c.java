// Stand-in for the pay SDK's internals: the pay result status, each with its code and memo, and
// the lookup by code that PayResultHelper uses. Name kept as the callers write it.
package com.alipay.sdk.m.j;

public enum c {
    DOUBLE_REQUEST(5000, "重复请求"),
    CANCELED(6001, "取消支付"),
    PARAMS_ERROR(4001, "参数错误");

    private final int code;
    private final String memo;

    c(int code, String memo) {
        this.code = code;
        this.memo = memo;
    }

    public int b() {
        return code;
    }

    public String a() {
        return memo;
    }

    /**
     * The status with this code, or null for an unknown code.
     */
    public static c b(int code) {
        for (c status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}

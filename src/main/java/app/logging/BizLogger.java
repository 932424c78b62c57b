package app.logging;

import android.util.Log;

import runtime.PayContext;

/**
 * Business events of the pay helpers, written to the log as type|event[|detail].
 */
public class BizLogger {

    /**
     * payContext is not used. Only type and event are logged, for example "pay|start".
     */
    public static void record(PayContext payContext, String type, String event) {
        Log.i("BizLogger", type + "|" + event);
    }

    public static void recordDetail(PayContext payContext, String type, String event, String detail) {
        Log.i("BizLogger", type + "|" + event + "|" + detail);
    }
}

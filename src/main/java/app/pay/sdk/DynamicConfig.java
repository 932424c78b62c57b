/*
 * Holds the SDK's tunable settings in one lazily created singleton. The first getInstance call
 * restores the saved utdid factor and the last persisted settings JSON from preferences and
 * applies the JSON through loadFromJson. fetchConfigAsync later downloads a response, loads its
 * "st_sdk_config" object and writes toJson back under the same preference key. loadFromJson and
 * toJson use the same key names, so saved settings reload through the same path. Any key missing
 * from loaded JSON resets its field to the default, so a load replaces settings rather than
 * merging them.
 */
package app.pay.sdk;

import app.logging.BizLogger;

import response.FetchResult;

import request.ConfigFetcher;

import runtime.PayContext;
import runtime.AppRuntime;

import util.ConfigProcessor;
import util.LogUtil;
import util.PrefStore;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DynamicConfig {

    /**
     * Read through getTimeout, which honors only values from 1000 to 20000.
     */
    public int timeout = 10000;
    public boolean h5PortDegrade = false;
    public String tbReturnUrl = "https://h5.m.taobao.com/mlapp/olist.html";
    public int configQueryInterval = 10;
    public boolean interceptBatch = true;
    public boolean startActivityInUiThread = false;
    public boolean fallbackFlag = false;
    public boolean degLogMcgw = false;
    public boolean degStartSrvFirst = true;
    public boolean prevJumpDual = true;
    public boolean bindUseImp = false;
    public boolean retryBndOnce = false;
    public boolean skipTrans = false;
    public boolean startTrans = false;
    public boolean upBeforePay = true;
    public String lckKey = "";
    public String bindWithStartActivity = "";
    public boolean startActivityFallback = false;
    public boolean bindExFallback = false;
    public boolean useScLckA = false;
    /**
     * Time limit handed to OooO00o_2.OooOo0 when fetchConfigAsync waits for the fetch.
     */
    public int cfgMaxTime = 1000;
    public boolean notifyFailApp = false;
    public boolean getOaId = true;

    /**
     * Null when the loaded JSON has no "launchAppSwitch" array. Empty when the array exists but
     * none of its elements is an object.
     */
    public List<LaunchAppEntry> launchAppList = null;
    /**
     * -1 means not yet known. initUtdid restores it from preferences, and isUtdidFactorBelow
     * computes and stores it while it is still -1.
     */
    public int utdidFactor = -1;

    /**
     * Null when "ap_args" is absent or is not an object.
     */
    public JSONObject apArgs;

    public static void persistConfig(DynamicConfig config, PayContext payContext) {
        config.saveConfig(payContext);
    }

    public static void applyConfigText(DynamicConfig config, PayContext payContext, String text) {
        config.parseConfigText(payContext, text);
    }

    public static DynamicConfig instance;

    /**
     * The first call also runs initUtdid, so it reads preferences and applies the persisted
     * settings on the calling thread before returning.
     */
    public static DynamicConfig getInstance() {
        if (instance == null) {
            instance = new DynamicConfig();
            instance.initUtdid();
        }
        return instance;
    }

    /**
     * Each field takes its key's value or, if the key is missing or not convertible, the same
     * default as its declaration. Earlier values are never kept for absent keys, and utdidFactor
     * is never touched here.
     */
    public final void loadFromJson(JSONObject object) {
        timeout = object.optInt("timeout", 10000);
        h5PortDegrade = object.optBoolean("h5_port_degrade", false);
        // A present but empty "tbreturl" stays empty after trimming and does not fall back to the
        // default URL.
        tbReturnUrl = object.optString("tbreturl", "https://h5.m.taobao.com/mlapp/olist.html").trim();
        configQueryInterval = object.optInt("configQueryInterval", 10);
        launchAppList = LaunchAppEntry.parseList(object.optJSONArray("launchAppSwitch"));
        interceptBatch = object.optBoolean("intercept_batch", true);
        degLogMcgw = object.optBoolean("deg_log_mcgw", false);
        degStartSrvFirst = object.optBoolean("deg_start_srv_first", true);
        prevJumpDual = object.optBoolean("prev_jump_dual", true);
        bindUseImp = object.optBoolean("bind_use_imp", false);
        retryBndOnce = object.optBoolean("retry_bnd_once", false);
        skipTrans = object.optBoolean("skip_trans", false);
        startTrans = object.optBoolean("start_trans", false);
        upBeforePay = object.optBoolean("up_before_pay", true);
        lckKey = object.optString("lck_k", "");
        useScLckA = object.optBoolean("use_sc_lck_a", false);
        notifyFailApp = object.optBoolean("notifyFailApp", false);
        bindWithStartActivity = object.optString("bind_with_startActivity", "");
        cfgMaxTime = object.optInt("cfg_max_time", 1000);
        getOaId = object.optBoolean("get_oa_id", true);
        startActivityFallback = object.optBoolean("enableStartActivityFallback", false);
        bindExFallback = object.optBoolean("enableBindExFallback", false);
        startActivityInUiThread = object.optBoolean("startactivity_in_ui_thread", false);
        apArgs = object.optJSONObject("ap_args");
    }

    /**
     * timeout goes through getTimeout, so an out-of-range value is saved as 10000. A null launch
     * list or apArgs is passed to put as null, which leaves the key out, and a reload turns the
     * missing key back into null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("timeout", getTimeout());
        object.put("h5_port_degrade", isH5PortDegrade());
        object.put("tbreturl", getTbReturnUrl());
        object.put("configQueryInterval", getConfigQueryInterval());
        object.put("launchAppSwitch", LaunchAppEntry.toJsonArray(getLaunchAppList()));
        object.put("intercept_batch", isInterceptBatch());
        object.put("deg_log_mcgw", isDegLogMcgw());
        object.put("deg_start_srv_first", isDegStartSrvFirst());
        object.put("prev_jump_dual", isPrevJumpDual());
        object.put("bind_use_imp", isBindUseImp());
        object.put("retry_bnd_once", isRetryBndOnce());
        object.put("skip_trans", isSkipTrans());
        object.put("start_trans", isStartTrans());
        object.put("up_before_pay", isUpBeforePay());
        object.put("use_sc_lck_a", isUseScLckA());
        object.put("lck_k", getLckKey());
        object.put("bind_with_startActivity", getBindWithStartActivity());
        object.put("cfg_max_time", getCfgMaxTime());
        object.put("get_oa_id", isGetOaId());
        object.put("notifyFailApp", isNotifyFailApp());
        object.put("enableStartActivityFallback", isStartActivityFallback());
        object.put("enableBindExFallback", isBindExFallback());
        object.put("startactivity_in_ui_thread", isStartActivityInUiThread());
        object.put("ap_args", getApArgs());
        return object;
    }

    public JSONObject getApArgs() {
        return apArgs;
    }

    /**
     * Builds one task that fetches the config, applies the response body and persists the result.
     * With waitForFetch, and unless OooO00o_2.OoooOo0() returns true, the task goes to
     * OooO00o_2.OooOo0 with cfgMaxTime, and a false return is logged as a fetch timeout. Otherwise
     * it runs on a new named thread and this method returns at once. Any throwable inside the task
     * is printed and swallowed.
     */
    public void fetchConfigAsync(final PayContext payContext,
                                 final Context context,
                                 final boolean waitForFetch,
                                 final int retryCount) {

        BizLogger.record(payContext, "biz", "oncfg|" + waitForFetch + "|" + retryCount);

        Runnable task = new Runnable() {
            public void run() {
                try {
                    FetchResult result = new ConfigFetcher().fetch(payContext, context);
                    if (result != null) {
                        String configText = result.getBody();
                        applyConfigText(DynamicConfig.this, payContext, configText);
                        // Saves under PayContext.getCurrent() rather than the caller's payContext,
                        // and only after the body has been applied. An empty or unparsable body
                        // changes nothing, but the current settings are still written back.
                        persistConfig(DynamicConfig.this, PayContext.getCurrent());
                        BizLogger.record(payContext, "biz", "offcfg|" + waitForFetch + "|" + retryCount);
                    }
                } catch (Throwable t) {
                    LogUtil.printException(t);
                }
            }
        };

        if (waitForFetch && !com.alipay.sdk.m.u.OooO00o_2.OoooOo0()) {
            int cfgMaxTime = getCfgMaxTime();
            boolean handled = com.alipay.sdk.m.u.OooO00o_2.OooOo0(cfgMaxTime, task, "AlipayDCPBlok");
            if (!handled) {
                BizLogger.recordDetail(payContext, "biz", "LogAppFetchConfigTimeout", cfgMaxTime + "");
            }
        } else {
            Thread thread = new Thread(task);
            thread.setName("AlipayDCP");
            thread.start();
        }
    }

    /**
     * Stores toJson output under "alipay_cashier_dynamic_config", the key initUtdid reads.
     * Serialization or storage errors are printed, not thrown.
     */
    public final void saveConfig(PayContext payContext) {
        try {
            JSONObject object = toJson();
            PrefStore.put(payContext, AppRuntime.getInstance().getContext(),
                    "alipay_cashier_dynamic_config", object.toString());
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    /**
     * Only the "st_sdk_config" object of the response is loaded. A response without it, or text
     * that is not valid JSON, leaves every setting unchanged.
     */
    public final void parseConfigText(PayContext payContext, String configText) {
        if (TextUtils.isEmpty(configText)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(configText);
            JSONObject sdkConfig = root.optJSONObject("st_sdk_config");
            ConfigProcessor.logSections(payContext, sdkConfig, ConfigProcessor.otherSections(payContext, root));
            if (sdkConfig != null) {
                this.loadFromJson(sdkConfig);
            } else {
                LogUtil.warn("DynCon", "empty config");
            }
        } catch (Throwable t) {
            LogUtil.printException(t);
        }
    }

    /**
     * Used for the persisted form, which is the bare settings object with no "st_sdk_config"
     * wrapper. Null or empty input does nothing.
     */
    public final void loadFromString(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            this.loadFromJson(new JSONObject(jsonStr));
        } catch (Throwable t) {
            LogUtil.printException(t);
        }
    }

    /**
     * The factor is computed once and persisted, so later processes reuse it through initUtdid.
     * The test is strict: with factor 30, a threshold of 50 gives true and a threshold of 30 gives
     * false.
     */
    public boolean isUtdidFactorBelow(Context context, int threshold) {
        if (utdidFactor == -1) {
            utdidFactor = com.alipay.sdk.m.u.OooO00o_2.OooO00o();
            PrefStore.put(PayContext.getCurrent(), context, "utdid_factor", String.valueOf(utdidFactor));
        }
        return utdidFactor < threshold;
    }

    public boolean isBindUseImp() {
        return bindUseImp;
    }

    public String getBindWithStartActivity() {
        return bindWithStartActivity;
    }

    public boolean isDegLogMcgw() {
        return degLogMcgw;
    }

    public int getConfigQueryInterval() {
        return configQueryInterval;
    }

    public boolean isDegStartSrvFirst() {
        return degStartSrvFirst;
    }

    public boolean isInterceptBatch() {
        return interceptBatch;
    }

    /**
     * Logs on every call. Example: 500 and 25000 both give 10000, while 1000 and 20000 are
     * returned as stored.
     */
    public int getTimeout() {
        if (timeout >= 1000 && timeout <= 20000) {
            LogUtil.info("DynCon", "time = " + timeout);
            return timeout;
        }
        LogUtil.info("DynCon", "time(def) = 10000");
        return 10000;
    }

    public String getLckKey() {
        return lckKey;
    }

    public List<LaunchAppEntry> getLaunchAppList() {
        return launchAppList;
    }

    public String getTbReturnUrl() {
        return tbReturnUrl;
    }

    public boolean isRetryBndOnce() {
        return retryBndOnce;
    }

    public boolean isPrevJumpDual() {
        return prevJumpDual;
    }

    public boolean isUseScLckA() {
        return useScLckA;
    }

    public boolean isSkipTrans() {
        return skipTrans;
    }

    /**
     * Restores both the utdid factor and the whole persisted settings object. A stored factor that
     * is not an integer leaves utdidFactor at -1, so isUtdidFactorBelow recomputes it. The factor
     * is parsed before the settings load, and loadFromJson never overwrites it.
     */
    public void initUtdid() {
        Context context = AppRuntime.getInstance().getContext();
        String persisted = PrefStore.get(PayContext.getCurrent(), context,
                "alipay_cashier_dynamic_config", null);
        String utdidStr = PrefStore.get(PayContext.getCurrent(), context, "utdid_factor", "-1");
        try {
            utdidFactor = Integer.parseInt(utdidStr);
        } catch (Exception e) {
            // ignore
        }
        this.loadFromString(persisted);
    }

    public boolean isUpBeforePay() {
        return upBeforePay;
    }

    public boolean isBindExFallback() {
        return bindExFallback;
    }

    public boolean isStartActivityFallback() {
        return startActivityFallback;
    }

    public boolean isNotifyFailApp() {
        return notifyFailApp;
    }

    public boolean isGetOaId() {
        return getOaId;
    }

    public boolean isH5PortDegrade() {
        return h5PortDegrade;
    }

    public boolean isStartActivityInUiThread() {
        return startActivityInUiThread;
    }

    public boolean isStartTrans() {
        return startTrans;
    }

    public final int getCfgMaxTime() {
        return cfgMaxTime;
    }

    /**
     * Fixed triple of package name, version code and key string, serialized under the short keys
     * "pn", "v" and "pk".
     */
    public static final class LaunchAppEntry {
        public final String packageName;
        public final int versionCode;
        public final String signKey;

        public LaunchAppEntry(String packageName, int versionCode, String signKey) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.signKey = signKey;
        }

        /**
         * A missing "pn" or "pk" becomes an empty string and a missing "v" becomes 0, so any
         * non-null object yields an entry.
         */
        public static LaunchAppEntry fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            return new LaunchAppEntry(
                    object.optString("pn"),
                    object.optInt("v", 0),
                    object.optString("pk")
            );
        }

        public static JSONObject toJson(LaunchAppEntry entry) {
            if (entry == null) {
                return null;
            }
            try {
                return new JSONObject()
                        .put("pn", entry.packageName)
                        .put("v", entry.versionCode)
                        .put("pk", entry.signKey);
            } catch (JSONException e) {
                LogUtil.printException(e);
                return null;
            }
        }

        /**
         * Non-object elements are skipped, so the result can be shorter than the array.
         */
        public static List<LaunchAppEntry> parseList(JSONArray array) {
            if (array == null) {
                return null;
            }
            List<LaunchAppEntry> result = new ArrayList<>();
            int len = array.length();
            for (int i = 0; i < len; i++) {
                LaunchAppEntry entry = fromJson(array.optJSONObject(i));
                if (entry != null) {
                    result.add(entry);
                }
            }
            return result;
        }

        /**
         * toJson returns null for a null entry or a failed put. That null is still appended here,
         * and parseList skips it on reload.
         */
        public static JSONArray toJsonArray(List<LaunchAppEntry> list) {
            if (list == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (LaunchAppEntry entry : list) {
                array.put(toJson(entry));
            }
            return array;
        }

        @Override
        public String toString() {
            // Prints "null" when toJson returns null.
            return String.valueOf(toJson(this));
        }
    }
}

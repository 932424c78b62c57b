/*
 * Builds device-identity strings for the SDK, mainly the user-agent string assembled by
 * buildUserAgent. The singleton fixes sdkType from AppChannelConfig when it is first created.
 * buildUserAgent caches the unchanging prefix in userAgentCache on its first call, then appends
 * fresh parts on each call in a fixed semicolon-separated order. The virtual IMEI and IMSI are
 * generated once and kept in the "virtualImeiAndImsi" preference file, so every later call returns
 * the same values.
 */
package app.pay.sdk;

import app.pay.config.AppChannelConfig;

import crypto.KeyHolder;

import runtime.PayContext;
import runtime.AppRuntime;

import device.PhoneStateProvider;

import util.VirtualDeviceIds;

import extras.ExtraInfoBuilder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Random;

public class SdkInfo {
    public String userAgentCache;
    public String sdkType = "sdk-and-lite";
    public static volatile SdkInfo instance;
    public String clientId;

    /**
     * Channel "hk" gives "sdk-and-lite_hk", while an empty or "cn" channel keeps "sdk-and-lite".
     * Only the first instance is ever built, so a later setChannel call does not change sdkType.
     */
    public SdkInfo() {
        String channelName = AppChannelConfig.getChannel();
        if (!AppChannelConfig.isDomestic()) {
            sdkType = sdkType + "_" + channelName;
        }
    }

    /**
     * The generated value is stored on first use, so it stays stable for the install. The
     * random IMEI kept by VirtualDeviceIds is used only when the provider reports an identifier.
     */
    public static String getVirtualImei() {
        Context context = AppRuntime.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences("virtualImeiAndImsi", Context.MODE_PRIVATE);
        String imei = prefs.getString("virtual_imei", null);
        if (TextUtils.isEmpty(imei)) {
            if (!TextUtils.isEmpty(PhoneStateProvider.getInstance(context).getIdentifier())) {
                imei = VirtualDeviceIds.getInstance(context).getImei();
            } else {
                imei = generateRandomId();
            }
            prefs.edit().putString("virtual_imei", imei).apply();
        }
        return imei;
    }

    /**
     * Reads the default size by creating a throwaway TextView, so the context must be able to
     * create views.
     */
    public static String getDefaultTextSize(Context context) {
        float size = new TextView(context).getTextSize();
        return Float.toString(size);
    }

    /**
     * A null or empty key is ignored and the previous key stays in place. Otherwise the key goes
     * both to default preferences and to KeyHolder.key, so in-process readers see it at once.
     */
    public static synchronized void setTridesKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Context context = AppRuntime.getInstance().getContext();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("trideskey", key)
                .apply();
        KeyHolder.key = key;
    }

    public static synchronized SdkInfo getInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    /**
     * The random part is always four digits from 1000 to 9999, but the hex time part varies in
     * length. Example: time 255 with random 1234 gives "ff1234".
     */
    public static String generateRandomId() {
        long time = System.currentTimeMillis();
        Random rand = new Random();
        int randomNum = 1000 + rand.nextInt(9000);
        return Long.toHexString(time) + randomNum;
    }

    /**
     * Example: "(com.example;12)". A null context or a failed lookup gives "".
     */
    public static String getPackageVersion(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String packageName = context.getPackageName();
            int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            return "(" + packageName + ";" + versionCode + ")";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Falls back in order. First comes the VirtualDeviceIds IMSI when the provider reports an
     * identifier. Next come the 15 characters at indexes 3 to 17 of the device id, when that id is
     * at least 18 characters long. Last comes a random id.
     */
    public static String getVirtualImsi() {
        Context context = AppRuntime.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences("virtualImeiAndImsi", Context.MODE_PRIVATE);
        String imsi = prefs.getString("virtual_imsi", null);
        if (TextUtils.isEmpty(imsi)) {
            if (!TextUtils.isEmpty(PhoneStateProvider.getInstance(context).getIdentifier())) {
                imsi = VirtualDeviceIds.getInstance(context).getImsi();
            } else {
                String androidId = AppRuntime.getInstance().getDeviceId();
                if (!TextUtils.isEmpty(androidId) && androidId.length() >= 18) {
                    imsi = androidId.substring(3, 18);
                } else {
                    imsi = generateRandomId();
                }
            }
            prefs.edit().putString("virtual_imsi", imsi).apply();
        }
        return imsi;
    }

    /**
     * Every field after the cached prefix is re-read on each call. That includes both the
     * VirtualDeviceIds values and the stored virtual IMSI and IMEI.
     */
    public String buildUserAgent(PayContext payContext, PhoneStateProvider phoneState, boolean slow) {
        Context context = AppRuntime.getInstance().getContext();
        VirtualDeviceIds virtualIds = VirtualDeviceIds.getInstance(context);
        if (TextUtils.isEmpty(userAgentCache)) {
            String prefix = "Msp/15.8.17";
            String locale = com.alipay.sdk.m.u.OooO00o_2.OoooO0();
            String model = com.alipay.sdk.m.u.OooO00o_2.Oooo0oo();
            String os = com.alipay.sdk.m.u.OooO00o_2.Oooo00o(context);
            String brand = com.alipay.sdk.m.u.OooO00o_2.OoooO00(context);
            String density = com.alipay.sdk.m.u.OooO00o_2.OoooO0O(context);
            String textSize = getDefaultTextSize(context);
            // The prefix opens a parenthesis that the final append closes.
            userAgentCache = prefix + " (" + locale + ";" + model + ";" + os + ";" + brand + ";" + density + ";" + textSize;
        }
        String screenInfo = VirtualDeviceIds.getState(context).b();
        String androidVersion = com.alipay.sdk.m.u.OooO00o_2.OooOoo0(context);
        String versionPlaceholder = getVersionPlaceholder();
        String imsi = virtualIds.getImsi();
        String imei = virtualIds.getImei();
        String vImsi = getVirtualImsi();
        String vImei = getVirtualImei();
        // clientId stays on the instance, so a null phoneState reuses the last value. On a first
        // call it appends "null".
        if (phoneState != null) {
            clientId = phoneState.getClientId();
        }
        // Semicolons are replaced with spaces because a semicolon separates the fields.
        String manufacturer = Build.MANUFACTURER.replace(";", " ");
        String model = Build.MODEL.replace(";", " ");
        boolean runtimeEnabled = AppRuntime.isEnabled();
        String androidId = virtualIds.getAndroidId();
        String reservedField = getReservedField();
        String codePlaceholder = getCodePlaceholder();

        StringBuilder sb = new StringBuilder();
        sb.append(userAgentCache).append(";");
        sb.append(screenInfo).append(";");
        sb.append(androidVersion).append(";");
        sb.append(versionPlaceholder).append(";");
        sb.append(imsi).append(";");
        sb.append(imei).append(";");
        sb.append(clientId).append(";");
        sb.append(manufacturer).append(";");
        sb.append(model).append(";");
        sb.append(runtimeEnabled).append(";");
        sb.append(androidId).append(";");
        sb.append(getCoordsPlaceholder()).append(";");
        sb.append(sdkType).append(";");
        sb.append(vImsi).append(";");
        sb.append(vImei).append(";");
        sb.append(reservedField).append(";");
        sb.append(codePlaceholder);

        // Extra info is added only when phoneState is given and the built text is non-empty, after
        // a ";;;" separator.
        if (phoneState != null) {
            String envPart = ExtraInfoBuilder.buildEnv(payContext, context);
            String extra = ExtraInfoBuilder.build(payContext, context,
                    PhoneStateProvider.getInstance(context).getIdentifier(), envPart);
            if (!TextUtils.isEmpty(extra)) {
                sb.append(";;;").append(extra);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public static String getCoordsPlaceholder() {
        return "-1;-1";
    }

    public static String getVersionPlaceholder() {
        return "1";
    }

    public static String getCodePlaceholder() {
        return "00";
    }

    public static String getReservedField() {
        return "-1";
    }
}

package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.Random;

/**
 * Device ids for the user agent that stand in for the phone's own: an IMEI and an IMSI of 15
 * random digits each, made once and kept for the install, and the system's Android id.
 */
public class VirtualDeviceIds {
    public static VirtualDeviceIds instance;
    public Context context;

    public VirtualDeviceIds(Context context) {
        // Keeps the application context, so the static singleton doesn't hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is the one kept; contexts passed later are ignored.
     */
    public static synchronized VirtualDeviceIds getInstance(Context context) {
        if (instance == null) {
            instance = new VirtualDeviceIds(context);
        }
        return instance;
    }

    public String getImei() {
        return getOrCreateId("imei");
    }

    public String getImsi() {
        return getOrCreateId("imsi");
    }

    /**
     * Synchronized so two first calls can't each create and store a different id for one key.
     */
    public synchronized String getOrCreateId(String key) {
        SharedPreferences prefs = context.getSharedPreferences("virtualDeviceIds", Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            // The unsigned shift clears the sign bit, so the remainder falls in
            // 0..999999999999999. %015d zero-pads it to 15 digits, e.g. 42 becomes
            // "000000000000042".
            id = String.format(Locale.US, "%015d", (new Random().nextLong() >>> 1) % 1000000000000000L);
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /**
     * "" where the system has none.
     */
    public String getAndroidId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static State getState(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 2400 pixel screen gives "1080*2400".
        return new State(metrics.widthPixels + "*" + metrics.heightPixels);
    }

    /**
     * The screen's state; b() is its size in pixels, width*height.
     */
    public static class State {
        public String screen;

        public State(String screen) {
            this.screen = screen;
        }

        public String b() {
            return screen;
        }
    }
}

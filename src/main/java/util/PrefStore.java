package util;

import android.content.Context;
import android.preference.PreferenceManager;

import runtime.PayContext;

/**
 * String values in the app's default SharedPreferences.
 */
public class PrefStore {

    public static void put(PayContext payContext, Context context, String key, String value) {
        // apply writes to disk asynchronously. A get right after it already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String get(PayContext payContext, Context context, String key, String defaultValue) {
        // Returns defaultValue when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}

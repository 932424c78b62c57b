/*
 * Wraps SharedPreferences obtained from the App instance, keeping each opened file in a static map
 * of soft references so repeated opens reuse it until the garbage collector clears it. open checks
 * the map, falls back to getSharedPreferences in private mode, and stores the result. Every call
 * returns a new wrapper around the shared preferences object, so wrappers themselves hold no state
 * beyond it.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.h5.App;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件读写封装操作
 */
public class PrefStore {
    public SharedPreferences preferences;
    /**
     * Keyed by preferences file name; a reference cleared by the garbage collector is detected in
     * open and replaced.
     */
    public static Map<String,SoftReference<SharedPreferences>> cache=new HashMap<String,SoftReference<SharedPreferences>>();

    public PrefStore(SharedPreferences preferences) {
        this.preferences=preferences;
    }

    public static PrefStore getDefault(){
        // The default store is the file named cleaner_cache.
        return open("cleaner_cache");
    }
    public static PrefStore open(String prefsName){
        SharedPreferences preferences=null;
        if(cache.containsKey(prefsName)){
            SoftReference<SharedPreferences> reference=cache.get(prefsName);
            preferences=reference.get();
        }
        // Covers both a name never opened and a cached reference whose target was reclaimed.
        if(preferences==null){
            preferences= App.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            cache.put(prefsName,new SoftReference<SharedPreferences>(preferences));
        }
        return new PrefStore(preferences);
    }

    public boolean getBoolean(String key, boolean defVal){
        return preferences.getBoolean(key,defVal);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    public long getLong(String key, long defVal) {
        return preferences.getLong(key, defVal);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; applyLong below uses
     * apply, which writes in the background and reports nothing.
     */
    public boolean commitBoolean(String key, boolean value) {
        return edit().putBoolean(key,value).commit();
    }

    public void applyLong(String key, long value) {
        edit().putLong(key,value).apply();
    }
}

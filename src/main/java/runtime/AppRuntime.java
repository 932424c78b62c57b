package runtime;

import android.content.Context;
import android.provider.Settings;

import com.h5.App;

/**
 * The running app as the pay helpers see it: its context, its device id and a runtime flag.
 */
public class AppRuntime {
    /**
     * Static and public; stays false until some caller sets it.
     */
    public static boolean enabled = false;
    /**
     * Created eagerly, so getInstance returns non-null unless this public field is reassigned.
     */
    public static AppRuntime instance = new AppRuntime();

    public static AppRuntime getInstance() {
        return instance;
    }

    /**
     * The application, reached the same way as app.log.PrefStore reaches it.
     */
    public Context getContext() {
        return App.getInstance();
    }

    /**
     * The Android id of this device and user; null where the system has none.
     */
    public String getDeviceId() {
        // Looked up again on every call; nothing is cached here.
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

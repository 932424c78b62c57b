package device;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * What the phone tells about itself: its device id, where the app may read it, and a client id
 * made once per install.
 */
public class PhoneStateProvider {
    public static PhoneStateProvider instance;
    public Context context;

    public PhoneStateProvider(Context context) {
        // Application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized PhoneStateProvider getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new PhoneStateProvider(context);
        }
        return instance;
    }

    /**
     * The phone's device id, or "" where the system doesn't let the app read it.
     */
    public String getIdentifier() {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = telephony.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getClientId() {
        SharedPreferences prefs = context.getSharedPreferences("phoneState", Context.MODE_PRIVATE);
        String clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            // 32 hex characters once the dashes are removed. The id is stored with apply and stays
            // the same until app data is cleared.
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", clientId).apply();
        }
        return clientId;
    }
}

/*
 * Receives ad view events: readiness, messages, errors, values, a shown View with a message, and
 * hiding.
 */
package ads.manager;

import android.view.View;

public interface AdViewListener {
    void onAdReady();
    void onAdMessage(String message);
    void onAdError(String error);
    void onAdValue(double value);
    void onAdViewShown(View view, String message);
    void onAdViewHidden();
}

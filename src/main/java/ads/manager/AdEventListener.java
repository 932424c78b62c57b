/*
 * Receives ad lifecycle events: request, load, error, warning, impression, display, timeout, and a
 * reported revenue value.
 */
package ads.manager;

public interface AdEventListener {
    void onAdRequest();
    void onAdLoaded();
    void onAdError(String error);
    void onAdWarning(String error);
    void onAdImpression();
    void onAdShown();
    void onAdTimeout();
    void onAdRevenue(double value);
}

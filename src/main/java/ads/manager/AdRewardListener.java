/*
 * Target of AdListenerHolder's forwarding: load, dismiss, reward value, time left in milliseconds,
 * result, click and skip.
 */
package ads.manager;

public interface AdRewardListener {
    void onAdLoaded();
    void onAdDismiss();
    void onAdRewardValue(double reward);
    void onAdTimeLeft(long millis);
    void onAdResult(boolean success, String message);
    void onAdClick();
    void onAdSkip();
}

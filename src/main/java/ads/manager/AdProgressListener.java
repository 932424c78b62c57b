/*
 * Receives ad progress updates: start, a progress value, messages and failure.
 */
package ads.manager;

public interface AdProgressListener {
    void onAdStart();
    void onAdProgress(double progress);
    void onAdMessage(String message);
    void onAdFailed(String error);
}

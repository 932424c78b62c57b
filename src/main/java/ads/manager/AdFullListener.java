/*
 * Receives full-screen ad events: open, notes, info, expiry, earned reward, completion, finish,
 * closing and clicks.
 */
package ads.manager;

public interface AdFullListener {
    void onAdOpen();
    void onAdNote(String message);
    void onAdInfo(String message);
    void onAdExpire();
    void onAdEarn(double reward);
    void onAdComplete();
    void onAdFinish();
    void onAdClosed();
    void onAdClicked();
}

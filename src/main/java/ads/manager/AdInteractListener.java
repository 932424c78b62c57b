/*
 * Receives ad playback events: play, pause, resume, a reward amount and notices.
 */
package ads.manager;

public interface AdInteractListener {
    void onAdPlay();
    void onAdPause();
    void onAdResume();
    void onAdReward(double amount);
    void onAdNotice(String message);
}

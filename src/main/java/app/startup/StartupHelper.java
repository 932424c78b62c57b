package app.startup;

import app.ads.BannerAds;

import android.app.Activity;

public class StartupHelper {

    /**
     * Starts the banner loop on BannerAds' handler, once: a loop already posted is replaced. The
     * activity is the one the loop shows banners in.
     */
    public static void startBannerLoop(Activity activity) {
        // Set before posting so the task sees this activity. removeCallbacks keeps a second call
        // from leaving two loops pending.
        BannerAds.activity = activity;
        BannerAds.getHandler().removeCallbacks(BannerAds.refreshTask);
        BannerAds.getHandler().post(BannerAds.refreshTask);
    }
}

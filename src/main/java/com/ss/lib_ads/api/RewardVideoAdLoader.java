/*
 * Manages a single rewarded video ad. It loads the ad, keeps it, and shows it either right away or
 * as soon as a load finishes. The class acts as the library's load listener, and the loading,
 * ready, showing and showWhenLoaded flags are shared between the public calls and those callbacks.
 * showVideo plays a ready ad or asks for a load that will be shown when it arrives.
 * onRewardVideoAdLoaded keeps the ad and attaches an interaction listener that passes each event
 * on to the AdFullListener. After the ad is closed, a new load is started that will not be shown
 * automatically.
 */
package com.ss.lib_ads.api;

import ads.manager.AdFullListener;

import android.app.Activity;
import android.content.Context;

import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.ActivityProvider;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

class RewardVideoAdLoader implements MMAdRewardVideo.RewardVideoAdListener {
    public Activity activity = null;
    public MMAdRewardVideo rewardVideo = null;
    public MMRewardVideoAd loadedAd = null;
    private String slotId;
    private boolean pendingFlag = false;
    public AdFullListener listener = null;
    public boolean showWhenLoaded = false;
    public boolean loading = false;
    public boolean showing = false;
    public boolean ready = false;
    private long lastLoadTime = 0;
    public String tag = "RewardVideo";
    private String slotName;

    public RewardVideoAdLoader() {}

    public boolean isShowing() {
        return showing;
    }

    /**
     * Always returns true. The listener given here receives every later load and interaction
     * callback. In the else branch loadAd sets showWhenLoaded to true again, so a load that
     * finishes later is shown.
     */
    public boolean showVideo(String slotName, String slotId, Context ctx, AdFullListener listener) {
        this.slotId = slotId;
        this.slotName = slotName;
        this.listener = listener;
        showWhenLoaded = false;
        if (ctx instanceof Activity) {
            this.activity = (Activity) ctx;
        }
        // Only a request with no ready ad waits for the load in flight; a ready ad is shown below.
        if (loading && !ready) {
            AdLog.log(tag, "showVideo isLoading");
            showWhenLoaded = true;
        }
        if (rewardVideo != null && ready && loadedAd != null) {
            showing = true;
            AdLog.log(tag, "show...");
            // ready stays true while the ad plays; it is cleared by a close, a skip or an ad
            // error.
            loadedAd.showAd(activity);
        } else {
            loadAd(ctx, slotId, true);
        }
        return true;
    }

    public void loadAd(Context ctx, String slotId, boolean showWhenLoaded) {
        AdLog.log(tag, "loadAd");
        if (ctx instanceof Activity) {
            this.activity = (Activity) ctx;
        }
        this.showWhenLoaded = showWhenLoaded;
        this.slotId = slotId;
        if (rewardVideo == null) {
            // The library object is created only once; later calls with another slot id reuse the
            // first one.
            rewardVideo = new MMAdRewardVideo(ctx, slotId);
            rewardVideo.onCreate();
        }

        long now = System.currentTimeMillis();
        // a load started less than a minute ago is still pending
        if (loading) {
            // For example, a load started at time t blocks a new load at t+30 s, but a call at
            // t+61 s starts another load even though the first is still flagged.
            long elapsedMillis = now - lastLoadTime;
            if (elapsedMillis < 60000) {
                AdLog.log(tag, "loadAd loading return");
                return;
            }
        }
        lastLoadTime = now;
        loadRewardVideo();
    }

    /**
     * Needs rewardVideo to be created first, as loadAd does. The request asks for a portrait
     * 1080x1920 ad with a fixed reward count and name, and it falls back to the current activity
     * when none is stored.
     */
    public void loadRewardVideo() {
        AdLog.log(tag, "load");
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewHeight = 1920;
        adConfig.viewWidth = 1080;
        adConfig.rewardCount = 5;
        adConfig.rewardName = "金币";
        adConfig.userId = "test";
        adConfig.setRewardVideoActivity(activity == null ? ActivityProvider.getCurrentActivity() : activity);
        rewardVideo.load(adConfig, this);
        loading = true;
    }

    /**
     * Starts a load as a side effect when none is running, but returns the current flag, so a call
     * made before any load has finished returns false.
     */
    public boolean isReady() {
        if (rewardVideo == null) {
            return false;
        }
        if (!loading) {
            loadRewardVideo();
        }
        return ready;
    }

    public boolean supportsReward() {
        return true;
    }

    @Override
    public void onRewardVideoAdLoadError(MMAdError error) {
        AdLog.log(tag, "onRewardVideoAdLoadError=" + error.toString());
        // ready keeps its previous value, so an ad loaded earlier can still be shown after a later
        // load fails; a show waiting for this load is dropped.
        loading = false;
        showWhenLoaded = false;
        if (listener != null) {
            listener.onAdInfo(error.toString());
        }
    }

    @Override
    public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
        AdLog.log(tag, "onRewardVideoAdLoaded");
        loading = false;
        if (ad != null) {
            ready = true;
            loadedAd = ad;
            ad.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                @Override
                public void onAdShown(MMRewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdEarn(0.0);
                    }
                    AdLog.log(tag, "onAdShown");
                }

                @Override
                public void onAdVideoComplete(MMRewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdOpen();
                    }
                    AdLog.log(tag, "onAdVideoComplete");
                }

                @Override
                public void onAdVideoSkipped(MMRewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdComplete();
                    }
                    // A skip clears ready but leaves showing set.
                    ready = false;
                    AdLog.log(tag, "onAdVideoSkipped");
                }

                @Override
                public void onAdReward(MMRewardVideoAd ad, MMAdReward reward) {
                    if (listener != null) {
                        listener.onAdFinish();
                    }
                    AdLog.log(tag, "onAdReward");
                }

                @Override
                public void onAdClicked(MMRewardVideoAd ad) {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                    AdLog.log(tag, "onAdClicked");
                }

                @Override
                public void onAdClosed(MMRewardVideoAd ad) {
                    // The closed ad cannot be shown again, so a new load is started at once using
                    // the stored activity, without showing it when it arrives.
                    showing = false;
                    ready = false;
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                    loadAd(activity, slotId, false);
                    AdLog.log(tag, "onAdClosed");
                }

                @Override
                public void onAdError(MMRewardVideoAd ad, MMAdError error) {
                    ready = false;
                    showing = false;
                    if (listener != null) {
                        listener.onAdNote(error.toString());
                    }
                    AdLog.log(tag, "onAdError "
                            + ":" + error.toString());
                }
            });
            // onAdExpire is the listener's signal that a load succeeded, sent before any automatic
            // show.
            if (listener != null) {
                listener.onAdExpire();
            }
            if (showWhenLoaded) {
                AdLog.log(tag, "showAd");
                showing = true;
                ad.showAd(activity);
            }
        }
    }
}

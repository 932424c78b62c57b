/*
 * Runs three kinds of ads from shared static state: interstitials, interstitial videos and
 * rewarded videos. Each show method checks the shared flags, counters and timestamps, then posts a
 * request to the main thread through AdsManager and hands over one of the three listeners. Those
 * listener callbacks later update the same flags and timestamps, so they decide together with the
 * show methods whether the next request goes through. Reward outcomes go to the one registered
 * ResultCallback under the key passed to showRewardVideo, and a shared progress dialog is shown
 * while a reward is pending.
 */
package app.ads;

import app.callback2.ResultCallback;

import app.log.AppHelper;

import ads.manager.AdInteractListener;
import ads.manager.AdFullListener;
import ads.manager.AdsManager;

import android.app.ProgressDialog;

/**
 * 广告管理
 */
public class AdManager {

    /**
     * Reused across calls and replaced by showLoading whenever the current activity changes.
     */
    public static ProgressDialog loadingDialog = null;
    /**
     * Counts reward requests refused while videoPlaying is set; showRewardVideo resets it when a
     * request goes through.
     */
    public static int rewardVideoCounter = 0;
    public static int interactionVideoCounter = 0;
    /**
     * The only receiver of reward results; while it is null, notifyResult drops them.
     */
    public static ResultCallback resultCallback = null;

    public static boolean interactionShowing = false, videoPlaying = false, interactionVideoShowing = false;
    /**
     * All times are epoch seconds from nowSeconds; interactionInterval is the minimum gap between
     * interstitials and is compared with a strict greater-than.
     */
    public static long interactionInterval = 60, lastInteractionTime = 0,  lastVideoTime=0;
    /**
     * Holds the key of the latest showRewardVideo call, even a refused one; onAdFinish reports
     * success under whatever key is current at that moment.
     */
    public static String currentKey = "";

    public static AdInteractListener interactionListener = new AdInteractListener() {

        @Override
        public void onAdPause() {
            AppHelper.logInfo("插屏OnClick");
        }

        @Override
        public void onAdResume() {
            AppHelper.logInfo("插屏onAdLoad");
        }

        @Override
        public void onAdNotice(String msg) {
            AppHelper.logInfo("插屏onAdLoadError:" + msg);
        }

        // This callback is handled as the interstitial being shown: it blocks further
        // interstitials and restarts the interval from now.
        @Override
        public void onAdReward(double reward) {
            AppHelper.logInfo("插屏OnShow");
            setInteractionShowing(true);
            setLastInteractionTime(nowSeconds());
        }

        // Clearing the flag lets showInteractionAd proceed again once the interval has passed.
        @Override
        public void onAdPlay() {
            AppHelper.logInfo("插屏OnClose");
            setInteractionShowing(false);
        }
    };

    public static AdInteractListener interactionVideoListener = new AdInteractListener() {

        @Override
        public void onAdPause() {
            AppHelper.logInfo("插屏视频OnClick");
        }

        @Override
        public void onAdResume() {
            AppHelper.logInfo("插屏视频onAdLoad");
        }

        @Override
        public void onAdNotice(String msg) {
            AppHelper.logInfo("插屏视频onAdLoadError:" + msg);
        }

        @Override
        public void onAdReward(double reward) {
            AppHelper.logInfo("插屏视频OnShow");
            // No other line in this file sets videoPlaying to true, and the flag also blocks
            // interstitials and reward videos.
            setVideoPlaying(true);
            setLastVideoTime(nowSeconds());
        }

        @Override
        public void onAdPlay() {
            AppHelper.logInfo("插屏视频OnClose");
            setInteractionVideoShowing(false);
            setVideoPlaying(false);
        }
    };

    public static AdFullListener rewardListener = new AdFullListener() {

        @Override
        public void onAdOpen() {
        }

        @Override
        public void onAdExpire() {
            AppHelper.logInfo("reward onAdLoad");
        }

        @Override
        public void onAdClicked() {
            AppHelper.logInfo("reward onClick");
        }

        @Override
        public void onAdComplete() {

        }

        @Override
        public void onAdFinish() {
            AppHelper.logInfo("reward onReward");
            // Success goes to currentKey as it stands now, not to a key captured when the request
            // was made.
            notifyResult(getCurrentKey(), true);
        }

        @Override
        public void onAdInfo(String info) {
            AppHelper.logInfo("reward onAdLoadError:" + info);
        }


        @Override
        public void onAdClosed() {
            AppHelper.logInfo("reward OnClose");
            // Close and error both hide the dialog and clear videoPlaying, so the next video
            // request is not counted as blocked.
            AdManager.dismissLoading();
            setVideoPlaying(false);
        }

        @Override
        public void onAdNote(String msg) {
            AppHelper.logInfo("reward onError:" + msg);
            AdManager.dismissLoading();
            setVideoPlaying(false);
        }

        @Override
        public void onAdEarn(double earn) {
            AppHelper.logInfo("reward onAdShown");
        }

    };

    public static AdInteractListener getInteractionListener() {
        return interactionListener;
    }

    public static AdInteractListener getInteractionVideoListener() {
        return interactionVideoListener;
    }

    public static AdFullListener getRewardListener() {
        return rewardListener;
    }

    public static String getCurrentKey() {
        return currentKey;
    }

    public static long nowSeconds() {
        // Integer division drops the milliseconds, so the result is whole epoch seconds.
        return System.currentTimeMillis() / 1000;
    }

    public static long setLastInteractionTime(long time) {
        lastInteractionTime = time;
        return time;
    }
    
    public static long setLastVideoTime(long time) {
        lastVideoTime = time;
        return time;
    }

    public static boolean setInteractionShowing(boolean showing){
        interactionShowing = showing;
        return showing;
    }
    
    public static boolean setInteractionVideoShowing(boolean showing){
        interactionVideoShowing = showing;
        return showing;
    }

    public static boolean setVideoPlaying(boolean playing){
        videoPlaying = playing;
        return playing;
    }

    public static void setResultCallback(ResultCallback cb) {
        resultCallback = cb;
    }

    public static void notifyResult(String key, boolean success) {
        // Without a registered callback the result is dropped and nothing is logged.
        if (resultCallback != null) {
            resultCallback.notifyResult(key, success);
        }
    }

    public static void showInteractionAd() {
        long curTime = nowSeconds();
        // A showing interstitial or playing video skips silently; only the interval case below
        // writes a log line.
        if (!interactionShowing && !videoPlaying) {
            // Example: lastInteractionTime 1000 and curTime 1061 give 61 > 60, so the ad is
            // requested; at 1060 it is skipped.
            if (curTime - lastInteractionTime > interactionInterval) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdsManager.getInstance().tryShowInterstitial("interaction", AppHelper.getCurrentActivity(), 100, 100, getInteractionListener());
                        // The time is stamped on request as well as in onAdReward, so a request
                        // that never shows still starts the interval.
                        setLastInteractionTime(nowSeconds());
                        AppHelper.logInfo("ShowInteractionAd");
                    }
                });

            } else {
                AppHelper.logInfo("ShowInteractionAd nInteractionLastTime=" + lastInteractionTime + " curTime=" + curTime);
            }
        }
    }
    
    public static void showInteractionVideoAd() {
        AppHelper.logInfo("ShowInteractionVideoAd");
        // While a video is playing, only every third request goes through
        if (!videoPlaying || interactionVideoCounter>1) {
            // Resetting here means the count starts again from the next blocked call.
            interactionVideoCounter = 0;
            AppHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdsManager.getInstance().showVideo(AppHelper.getCurrentActivity(), 100, 100, getInteractionVideoListener(), false);
                    // Set regardless of whether the request succeeded; it is cleared only by
                    // interactionVideoListener's close callback.
                    setInteractionVideoShowing(true);
                }
            });
        } else {
            interactionVideoCounter++;
            AppHelper.logInfo("视频正在播放中.."+interactionVideoCounter);
        }
    }
    
    public static void showRewardVideo(final String key) {
        currentKey = key;
        // Same gate as the interstitial video: while videoPlaying is set, calls 1 and 2 are
        // refused with the counter at 1 and 2, and call 3 goes through and resets it.
        if (!videoPlaying || rewardVideoCounter>1) {
            rewardVideoCounter = 0;
            AppHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    boolean requested = AdsManager.getInstance().loadSplash("reward", AppHelper.getCurrentActivity(), getRewardListener());
                    AppHelper.logInfo("ShowRewardVideo: " + requested);
                    if (requested) {
                        showLoading("播放完成可获得金币奖励");
                    } else {
                        // A failed request still shows the dialog with a no-ads message, and the
                        // caller gets failure at once.
                        showLoading("暂时没有广告..");
                        notifyResult(key, false);
                    }
                }
            });
        } else {
            rewardVideoCounter++;
            // A refused request reports failure right away under its key.
            notifyResult(key, false);
            AppHelper.logInfo("视频正在播放中.."+rewardVideoCounter);
        }
    }

    /**
     * One dialog is created on first use and kept while its activity stays the current one;
     * later calls only change its message and show it again.
     */
    public static void showLoading(String message) {
        // A new dialog is built when none exists or its owner is no longer the current activity,
        // so it is never shown on a stale activity.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() != AppHelper.getCurrentActivity()) {
            loadingDialog = new ProgressDialog(AppHelper.getCurrentActivity());
            loadingDialog.setOwnerActivity(AppHelper.getCurrentActivity());
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

}

/*
 * Loads and shows full-screen interstitial ads through MMAdFullScreenInterstitial, keeping one ad
 * being shown and one cached for later. loadAd creates the loader once and starts
 * loadFullScreenAd. Each loaded ad is either shown at once, when mShowWhenLoaded is set, or stored
 * in mPreloadedAd. showAd prefers the cached ad; otherwise it waits on the load in flight or
 * starts one that shows on arrival. Events are passed to the AdInteractListener: load error to
 * onAdNotice, load success to onAdResume, show to onAdReward(0), click to onAdPause and close to
 * onAdPlay.
 */
package com.ss.lib_ads.api;

import ads.manager.AdInteractListener;

import android.app.Activity;
import android.content.Context;

import com.ss.lib_ads.utils.ActivityProvider;
import com.ss.lib_ads.utils.AdLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

class InteractionAdController {
    private String logTag = "InteractionAd";
    private MMAdFullScreenInterstitial fullScreenLoader = null;
    private MMFullScreenInterstitialAd mCurrentAd = null;
    private MMFullScreenInterstitialAd mPreloadedAd = null;
    private AdInteractListener mCallback = null;
    private Activity mActivity = null;
    private Context mContext = null;
    private boolean mShowWhenLoaded = false;
    private String mCodeId = "";
    private String mSlotName = "";
    /**
     * mLoading and mLoadTime together stop overlapping loads in loadAd. adLoaded turns true on
     * each successful load and false on close or skip.
     */
    private boolean mLoading = false;
    private long mLoadTime = 0;
    private boolean mShowing = false;
    public boolean adLoaded = false;

    public InteractionAdController() {}

    /**
     * Needs mCurrentAd to be non-null, and shows it in mActivity, the activity passed to the
     * latest showAd.
     */
    public void showReadyAd(){
        mShowing = true;
        mCurrentAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
            @Override
            public void onAdClicked(MMFullScreenInterstitialAd ad) {
                if(mCallback != null){
                    mCallback.onAdPause();
                }
            }
            @Override
            public void onAdClosed(MMFullScreenInterstitialAd ad) {
                // Closing releases and drops the shown ad; a preloaded ad in mPreloadedAd is kept for
                // the next showAd.
                mShowing = false;
                adLoaded = false;
                if(mCallback != null){
                    mCallback.onAdPlay();
                }
                if(mCurrentAd != null){
                    mCurrentAd.onDestroy();
                    mCurrentAd = null;
                }
            }
            @Override
            public void onAdRenderFail(MMFullScreenInterstitialAd ad, int errCode, String errMsg) {
                // A render failure clears only mShowing; adLoaded and mCurrentAd stay as they
                // were.
                mShowing = false;
                AdLog.d(logTag,"onAdRenderFail:" + errCode + "---- msg" + errMsg);
            }

            @Override
            public void onAdShown(MMFullScreenInterstitialAd ad) {
                if(mCallback != null){
                    mCallback.onAdReward(0);
                }
                mShowWhenLoaded = false;
                // As soon as one ad is shown, the next one is preloaded with mShowWhenLoaded false so
                // it is cached in mPreloadedAd rather than shown at once.
                loadFullScreenAd();
            }
            @Override
            public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {
                AdLog.d(logTag,"onAdVideoComplete");
            }

            @Override
            public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {
                // A skip clears the flags but keeps mCurrentAd unreleased, so the next showAd
                // without a preloaded ad shows it again.
                mShowing = false;
                adLoaded = false;
            }
        });
        mCurrentAd.showAd(mActivity);
    }

    /**
     * Needs fullScreenLoader, which only loadAd creates. It requests a fixed 1080 by 1920 size and
     * uses the activity from ActivityProvider, not mActivity.
     */
    public void loadFullScreenAd(){
        mLoading = true;
        mLoadTime = System.currentTimeMillis();
        final MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        int h = 1920, w = 1080;
        adConfig.imageHeight = h;
        adConfig.imageWidth = w;
        adConfig.viewWidth = w;
        adConfig.viewHeight = h;
        adConfig.setInsertActivity(ActivityProvider.getActivity());
        AdLog.d(logTag, "mInterstitialAd.show h=" + h + " w=" + w + " w=" + adConfig.viewWidth + " w=" + adConfig.viewHeight);
        fullScreenLoader.load(adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError error) {
                mLoading = false;
                mShowWhenLoaded = false;
                AdLog.d(logTag, "onFullScreenInterstitialAdLoadError");
                if(mCallback != null){
                    mCallback.onAdNotice(error.toString());
                }
            }

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad) {
                AdLog.d(logTag, "onInterstitialAdLoaded mLoading = false mShowByEnd=" + mShowWhenLoaded +
                        ",mCodeId=" + mCodeId +
                        ",mActivity=" + mActivity +
                        ",this=" + this);
                mLoading = false;
                // Set before the null check, so a null ad still marks the controller as loaded.
                adLoaded = true;
                if(ad != null) {
                    // mShowWhenLoaded is set when showAd was asked while nothing was ready, so the
                    // freshly loaded ad is shown immediately instead of cached.
                    if (mShowWhenLoaded) {
                        mCurrentAd = ad;
                        showReadyAd();
                        AdLog.d(logTag, "mInterstitialAd.show");
                    } else {
                        AdLog.d(logTag,"save next");
                        mPreloadedAd = ad;
                    }
                }
                if(mCallback != null){
                    mCallback.onAdResume();
                }
            }
        });
    }

    /**
     * Polling has a side effect: whenever no load is in flight it starts one. It returns adLoaded,
     * which reflects the last completed load, not the new one.
     */
    public boolean isAdReady(){
        if(fullScreenLoader == null) return false;
        if(mLoading == false){
            loadFullScreenAd();
            AdLog.d(logTag, "isCached mLoading = true");
        }
        return adLoaded;
    }

    /**
     * A request made while a load younger than 20 seconds is in flight is ignored, including its
     * showWhenLoaded. An older load counts as stale and is restarted; for example, one started 25
     * s ago gives spanTime 25000, which is not below 20000, so a new load begins.
     */
    public void loadAd(Context context,String codeId,boolean showWhenLoaded){
        if(mLoading){
            long spanTime = System.currentTimeMillis() - mLoadTime;
            if( spanTime < 20*1000 ){
                return;
            }
            mLoading = false;
        }
        mLoadTime = System.currentTimeMillis();
        if(context instanceof Context) mContext = context;
        mShowWhenLoaded = showWhenLoaded;
        mCodeId = codeId;

        // The loader is built once, from the first context and codeId passed in.
        if (fullScreenLoader == null) {
            fullScreenLoader = new MMAdFullScreenInterstitial(context,codeId);
            fullScreenLoader.onCreate();
        }
        AdLog.d(logTag, "loadExpressDrawNativeAd mLoading = true codeId="+ codeId+",this="+this);

        loadFullScreenAd();
    }

    public boolean isShowing(){
        return mShowing;
    }

    /**
     * Returns false only when the show is deferred to a load in flight. It returns true both when
     * an ad is shown now and when it only starts a load that will show on arrival.
     */
    public boolean showAd(String slotName,
                       String codeId,
                       Activity activity,
                       int width,
                       int height,
                       AdInteractListener callback){
        if(mLoading){
            AdLog.d(logTag, "mLoading = true mActivity="+ mActivity
                    +",activity="+activity+",mAdLoadArleady="+adLoaded);
            // While a load is in flight and nothing is cached, the request is remembered through
            // mShowWhenLoaded, its callback and activity kept for the show, and false is returned; the
            // ad appears when loading finishes.
            if(fullScreenLoader != null && adLoaded != true){
                mShowWhenLoaded = true;
                mCallback = callback;
                mActivity = activity;
                return false;
            }
        }
        mCallback = callback;
        mActivity = activity;
        mCodeId = codeId;
        mSlotName = slotName;

        // A preloaded ad takes priority and is moved into mCurrentAd so it is shown only once.
        if(mPreloadedAd != null){
            mCurrentAd = mPreloadedAd;
            mPreloadedAd = null;
        }
        if(mCurrentAd != null){
            showReadyAd();
            return true;
        }

        // With no ad ready, a new load that shows on arrival is started unless one is already
        // running.
        if(fullScreenLoader == null || mLoading == false) {
            loadAd(activity,codeId,true);
        }
        return true;
    }
}

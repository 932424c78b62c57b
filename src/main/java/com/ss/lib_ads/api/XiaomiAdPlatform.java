/*
 * Routes calls from the shared AdPlatform API to helpers for each format. Banner, feed, native and
 * full-video helpers are kept in maps keyed by adId, and reward video uses a single loader. Each
 * map lookup creates and stores a helper on first use, so a load call and a later show or query
 * call with the same adId reach the same object. The initialized flag is set by the SDK init
 * callbacks, so init must report success before the other calls have any effect. Several methods
 * only forward to a sibling, such as preloadFeed to loadFeed and isFullVideoLoaded to
 * isFullVideoReady.
 */
package com.ss.lib_ads.api;

import ads.manager.AdCallback;
import ads.manager.AdEventListener;
import ads.manager.AdProgressListener;
import ads.manager.AdInteractListener;
import ads.manager.AdFullListener;
import ads.manager.AdViewListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ss.lib_ads.core.AdPlatform;
import com.ss.lib_ads.enums.SizeType;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.AdLog2;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.HashMap;

/**
 * Singleton wrapper over the Xiaomi mediation SDK; every public operation except init,
 * isInitialized, isRewardVideoShowing and isFullVideoShown, plus the methods that delegate, returns
 * early until SDK init succeeds.
 */
public class XiaomiAdPlatform extends AdPlatform {

    /**
     * Created on the first getInstance call; AdPlatform.create returns this same object.
     */
    private static XiaomiAdPlatform instance;
    /**
     * One shared loader serves all reward video calls regardless of adId.
     */
    private RewardVideoAdLoader rewardVideoLoader = new RewardVideoAdLoader();
    /**
     * Helper maps keyed by adId. Entries are added on first lookup, and this class removes one
     * only when showFullVideoInternal replaces a full-video controller.
     */
    private HashMap<String, FeedAdManager> feedAds = new HashMap();
    private HashMap<String, NativeAdLoader2> nativeAds = new HashMap();
    private HashMap<String, InteractionAdController> fullVideoAds = new HashMap();
    private HashMap<String, BannerAdController> bannerAds = new HashMap<>();
    /**
     * Starts false and is switched by the init callbacks: true on success and false on failure.
     */
    public boolean initialized = false;

    private XiaomiAdPlatform(){}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static XiaomiAdPlatform getInstance() {
        if (instance == null) {
            instance = new XiaomiAdPlatform();
        }
        return instance;
    }

    @Override
    public void preloadBanner(Context context, String adId, int width, int height, float perc) {
        if( !initialized ){
            return;
        }
        // Gets or creates the banner controller for adId. createBannerView, setBannerHidden,
        // closeBanner and prefetchBanner do the same lookup, so all banner calls for one adId
        // reach one controller.
        BannerAdController bannerController = bannerAds.get(adId);
        if( bannerController == null ){
            bannerController = new BannerAdController();
            bannerAds.put( adId, bannerController );
        }
        bannerController.preload(context, adId, width, height, perc);
    }

    @Override
    public View createFeedView(String slotName, Activity activity, SizeType type, String adId, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener) {
        // Returns null instead of a view before init, so callers must allow for getting no view.
        if( !initialized ){
            return null;
        }

        FeedAdManager feedAdManager = feedAds.get(adId);
        if (feedAdManager == null) {
            feedAdManager = new FeedAdManager();

            feedAds.put(adId, feedAdManager);
        }

        return feedAdManager.showAdWithPercent(activity, type, slotName, adId, container, width, height, bNew, listener);
    }

    @Override
    public View createBannerView(String slotName, String adId, Activity activity, ViewGroup container, int width, int height, AdProgressListener listener) {
        // Like createFeedView, this yields null before init.
        if( !initialized ){
            return null;
        }

        BannerAdController bannerController = bannerAds.get(adId);
        if( bannerController == null ){
            bannerController = new BannerAdController();
            bannerAds.put( adId, bannerController );
        }

        return bannerController.showAd(slotName, adId, activity, container, width, height, listener);
    }

    @Override
    public View createFeedBanner(String slotName, String adId, Activity activity, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener) {
        // Fixed to SizeType.Percent.
        return createFeedView( slotName, activity, SizeType.Percent, adId, container, width, height, bNew, listener );
    }

    @Override
    public void loadFullVideo(Context context, String adId) {
        if( !initialized ){
            AdLog2.log("未初始化");
            return;
        }

        InteractionAdController fullVideoAdLoaderManager = fullVideoAds.get(adId);
        if( fullVideoAdLoaderManager == null ){
            fullVideoAdLoaderManager = new InteractionAdController();

            fullVideoAds.put( adId, fullVideoAdLoaderManager );
        }

        // The third argument is passed as false. For this adId, the same controller later answers
        // isFullVideoReady and showFullVideoInternal, unless a call with bNew replaces it.
        fullVideoAdLoaderManager.loadAd( context, adId, false );
    }

    @Override
    public void getNativeAdView(Activity activity, String slotName, String adId, AdViewListener listener) {
        if( !initialized ){
            return;
        }

        NativeAdLoader2 nativeAdLoader = nativeAds.get(adId);
        if (nativeAdLoader == null) {
            nativeAdLoader = new NativeAdLoader2();

            nativeAds.put(adId, nativeAdLoader);
        }

        // The view is delivered through listener rather than returned, and before init this method
        // never calls the listener.
        nativeAdLoader.getNativeAdView(activity, slotName, adId, listener);
    }

    @Override
    public void loadRewardVideo(Context context, String adId, int count) {
        if( !initialized ){
            return;
        }
        // Every adId goes to the one shared loader, which showRewardVideo, isRewardVideoReady,
        // isRewardVideoSupported and isRewardVideoShowing also query.
        rewardVideoLoader.loadAd( context, adId, false );
    }

    @Override
    public void preloadFeed(Context context, String adId, int width, int height) {
        // Preloading is an ordinary load.
        loadFeed( context, adId, width, height );
    }

    @Override
    public void init(Context context, String appId, String appName,String extraAppId,String extraAppKey, boolean autoLoad, AdCallback listener) {
        // SDK init only starts while the flag is false. After a success, later calls do nothing
        // and the listener is not called again. After a failure the flag stays false, so calling
        // init again retries.
        if( !initialized ) {
            AdLog.log("tInit channel=" + extraAppId + ",bClickConfirm=" + autoLoad+ ",appId:"+appId+",appName:"+appName);
            // Debug mode is off. The flag changes only when the SDK calls one of the two listener
            // methods below, not when this call returns.
            MiMoNewSdk.init(context, appId, appName,
                    new MIMOAdSdkConfig.Builder()
                            .setDebug(false)
                            .build(),
                    new IMediationConfigInitListener() {
                        @Override
                        public void onFailed(int errCode) {
                            // A failure passes the error code to the caller through
                            // onCloseWithMessage; listener may be null, so it is checked first.
                            initialized = false;
                            if (listener != null) {
                                listener.onCloseWithMessage("mediation config init failed errCode=" + errCode);
                            }
                            AdLog.log("mediation config init failed errCode=" + errCode);
                        }

                        @Override
                        public void onSuccess() {
                            // A success is signalled with a plain onClose, so callers tell the two
                            // outcomes apart by which method fires.
                            initialized = true;
                            if (listener != null) {
                                listener.onClose();
                            }
                            AdLog.log("mediation config init success");

                        }
                    });
        }
    }
    @Override
    public void showSplash(Context context, String slotName, String adId, String gotoActivityName, boolean autoLoad, int bottomIcon) {
        if( !initialized ){
            AdLog2.log("广告未初始化");
            return;
        }
        // SplashActivity reads the slot name under "adType".
        Intent intent = new Intent(context, SplashActivity.class);
        // These extra keys must match the ones SplashActivity reads.
        intent.putExtra("adId", adId);
        intent.putExtra("adType", slotName);
        intent.putExtra("gotoActivityName", gotoActivityName);
        intent.putExtra("bottomIcon", bottomIcon);
        context.startActivity(intent);
    }

    @Override
    public void setBannerHidden(String adId, boolean hidden) {
        if( !initialized ){
            return;
        }
        // An unknown adId gets a fresh controller here, as it does in closeBanner, so hiding or
        // closing a banner that was never loaded still adds a map entry.
        BannerAdController bannerController = bannerAds.get(adId);
        if( bannerController == null ){
            bannerController = new BannerAdController();
            bannerAds.put( adId, bannerController );
        }

        bannerController.setAdHidden(hidden);
    }

    @Override
    public void closeBanner(String adId, String closeReason) {
        if( !initialized ){
            return;
        }

        BannerAdController bannerController = bannerAds.get(adId);
        if( bannerController == null ){
            bannerController = new BannerAdController();
            bannerAds.put( adId, bannerController );
        }

        bannerController.closeAd(closeReason);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isFullVideoLoaded(String adId) {
        return isFullVideoReady( adId );
    }

    @Override
    public boolean showFullVideo(String slotName, String adId, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew, int count) {
        return showFullVideoInternal( slotName, adId, activity, width, height, interactListener, bNew );
    }

    @Override
    public boolean showFullVideoInternal(String slotName, String adId, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew) {
        if( !initialized ){
            AdLog2.log("未初始化");
            return false;
        }

        // With no stored controller, one is created and stored and showAd is called on it,
        // although this class has made no loadAd call on that controller.
        InteractionAdController fullVideoAdLoaderManager = fullVideoAds.get(adId);
        if( fullVideoAdLoaderManager == null ){
            fullVideoAdLoaderManager = new InteractionAdController();

            fullVideoAds.put( adId, fullVideoAdLoaderManager );
        }
        else if( bNew ){
            AdLog2.log("未重新初始化前="+fullVideoAdLoaderManager);

            fullVideoAds.remove( adId );

            fullVideoAdLoaderManager = new InteractionAdController();
            fullVideoAds.put( adId, fullVideoAdLoaderManager );

            AdLog2.log("重新初始化后="+fullVideoAdLoaderManager);
        }

        return fullVideoAdLoaderManager.showAd( slotName, adId, activity, width, height, interactListener );
    }

    @Override
    public boolean showRewardVideo(String slotName, String adId, Context context, AdFullListener listener, int count) {
        if( !initialized ){
            return false;
        }
        // As with loading, adId is not used for any lookup here; it is only passed on to the
        // shared loader.
        return rewardVideoLoader.showVideo( slotName, adId, context, listener );
    }

    @Override
    public void closeFeedAd(String adId, String closeReason) {
        closeFeed( adId, closeReason );
    }

    @Override
    public void loadNativeAds(Context context, String adId, int count) {
        if( !initialized ){
            return;
        }

        NativeAdLoader2 nativeAdLoader = nativeAds.get(adId);
        if( nativeAdLoader == null ){
            nativeAdLoader = new NativeAdLoader2();

            nativeAds.put( adId, nativeAdLoader );
        }
        // Loads count ads into the same loader that getNativeAdView uses for this adId.
        nativeAdLoader.loadAd( context, adId, count );
    }

    @Override
    public void checkInit(Context context, String adId) {
        // Only logs when not initialized; it neither starts init nor signals the caller.
        if( !initialized ){
            AdLog2.log("未初始化");
        }
    }

    @Override
    public void loadFeed(Context context, String adId, int width, int height) {
        if( !initialized ){
            return;
        }

        FeedAdManager feedAdManager = feedAds.get(adId);
        if (feedAdManager == null) {
            feedAdManager = new FeedAdManager();

            feedAds.put(adId, feedAdManager);
        }
        // The same FeedAdManager serves createFeedView, queryFeedAdType and closeFeed for this
        // adId.
        feedAdManager.loadAd( context, adId, width, height );
    }

    @Override
    public void prefetchBanner(Context context, String adId, int width, int height, float perc) {
        if( !initialized ){
            return;
        }
        BannerAdController bannerController = bannerAds.get(adId);
        if( bannerController == null ){
            bannerController = new BannerAdController();
            bannerAds.put( adId, bannerController );
        }

        // Differs from preloadBanner only in calling prefetch instead of preload on the
        // controller.
        bannerController.prefetch(context, adId, width, height, perc);
    }

    @Override
    public boolean isFullVideoReady(String adId) {
        if( !initialized ){
            AdLog2.log("未初始化");
            return false;
        }

        // Even a readiness query creates and stores a controller for an unseen adId, and isAdReady
        // then answers for that new controller.
        InteractionAdController fullVideoAdLoaderManager = fullVideoAds.get(adId);
        if( fullVideoAdLoaderManager == null ){
            fullVideoAdLoaderManager = new InteractionAdController();

            fullVideoAds.put( adId, fullVideoAdLoaderManager );
        }

        return fullVideoAdLoaderManager.isAdReady();
    }

    @Override
    public boolean isRewardVideoSupported() {
         if( !initialized ){
            return false;
        }
        return rewardVideoLoader.supportsReward();
    }

    @Override
    public int getFeedAdType(String adId) {
        return queryFeedAdType( adId );
    }

    @Override
    public void closeFeed(String adId, String closeReason) {
        if( !initialized ){
            return;
        }

        FeedAdManager feedAdManager = feedAds.get(adId);
        // Unlike the other feed paths, this does not create a manager for an unknown id, so
        // closing one is a no-op.
        if (feedAdManager != null) {
            feedAdManager.close(closeReason);
        }
    }

    @Override
    public void preloadFullVideo(Context context, String adId, int count) {
        loadFullVideo( context, adId );
    }

    @Override
    public boolean isRewardVideoReady() {
        if( !initialized ){
            return false;
        }
        return rewardVideoLoader.isReady();
    }

    @Override
    public int queryFeedAdType(String adId) {
        if( !initialized ){
            // Before init this returns 0. Otherwise the answer comes from the adId's
            // FeedAdManager, which is created here if absent.
            return 0;
        }

        FeedAdManager feedAdManager = feedAds.get(adId);
        if (feedAdManager == null) {
            feedAdManager = new FeedAdManager();
            feedAds.put(adId, feedAdManager);
        }
        return feedAdManager.getAdType();
    }

    @Override
    public boolean isRewardVideoShowing() {
        return rewardVideoLoader.isShowing();
    }

    @Override
    public boolean isFullVideoShown(String adId) {
        // Unlike the other full-video lookups, this never creates a controller, so an unknown adId
        // reports false.
        InteractionAdController fullVideoAdLoaderManager = fullVideoAds.get(adId);
        if( fullVideoAdLoaderManager == null ){
            return false;
        }

        return fullVideoAdLoaderManager.isShowing();
    }
}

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
 * isInitialized, hasInteractionAd and isFullVideoShown, plus the methods that delegate, returns
 * early until SDK init succeeds.
 */
public class XiaomiAdPlatform extends AdPlatform {

    /**
     * Lazily created and not synchronized, so concurrent first calls to getInstance can create two
     * instances.
     */
    private static XiaomiAdPlatform instance;
    /**
     * One shared loader serves all interaction calls regardless of adId.
     */
    private RewardVideoAdLoader interactionManager = new RewardVideoAdLoader();
    /**
     * Per-id managers; most methods create a manager on first lookup, so queries can grow these
     * maps.
     */
    private HashMap<String, FeedAdManager> bannerAds = new HashMap();
    private HashMap<String, NativeAdLoader2> rewardAds = new HashMap();
    private HashMap<String, InteractionAdController> fullVideoAds = new HashMap();
    private HashMap<String, BannerAdController> nativeAds = new HashMap<>();
    /**
     * Set only from the SDK init listener; stays false until onSuccess and resets on onFailed.
     */
    public boolean initialized = false;

    private XiaomiAdPlatform(){}

    public static XiaomiAdPlatform getInstance() {
        if (instance == null) {
            instance = new XiaomiAdPlatform();
        }
        return instance;
    }

    @Override
    public void loadNative(Context context, String adId, int width, int height, float perc) {
        if( !initialized ){
            return;
        }
        // Keyed by adId here, while createNativeView keys the same map by adCode.
        BannerAdController nativeAdLoaderManager = nativeAds.get(adId);
        if( nativeAdLoaderManager == null ){
            nativeAdLoaderManager = new BannerAdController();
            nativeAds.put( adId, nativeAdLoaderManager );
        }
        nativeAdLoaderManager.preload(context, adId, width, height, perc);
    }

    @Override
    public View createBanner(String adId, Activity activity, SizeType type, String adID, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener) {
        if( !initialized ){
            return null;
        }

        // Keyed by adID (the code), while adId is only passed through to the manager.
        FeedAdManager feedAdManager = bannerAds.get(adID);
        if (feedAdManager == null) {
            feedAdManager = new FeedAdManager();

            bannerAds.put(adID, feedAdManager);
        }

        return feedAdManager.showAdWithPercent(activity, type, adId, adID, container, width, height, bNew, listener);
    }

    @Override
    public View createNativeView(String adId, String adCode, Activity activity, ViewGroup container, int width, int height, AdProgressListener listener) {
        if( !initialized ){
            return null;
        }

        BannerAdController nativeAdLoaderManager = nativeAds.get(adCode);
        if( nativeAdLoaderManager == null ){
            nativeAdLoaderManager = new BannerAdController();
            nativeAds.put( adCode, nativeAdLoaderManager );
        }

        return nativeAdLoaderManager.showAd(adId, adCode, activity, container, width, height, listener);
    }

    @Override
    public View createFeedBanner(String adId, String adCode, Activity activity, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener) {
        // Fixed to SizeType.Percent; adCode becomes the map key.
        return createBanner( adId, activity, SizeType.Percent, adCode, container, width, height, bNew, listener );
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

        // The false flag is passed as given to InteractionAdController.loadAd.
        fullVideoAdLoaderManager.loadAd( context, adId, false );
    }

    @Override
    public void loadReward(Activity activity, String adId, String cate, AdViewListener listener) {
        if( !initialized ){
            return;
        }

        // Managers here are keyed by cate, whereas showReward keys the same map by adId.
        NativeAdLoader2 rewardAdManager = rewardAds.get(cate);
        if (rewardAdManager == null) {
            rewardAdManager = new NativeAdLoader2();

            rewardAds.put(cate, rewardAdManager);
        }

        rewardAdManager.getNativeAdView(activity, adId, cate, listener);
    }

    @Override
    public void loadInteraction(Context context, String adId, int count) {
        if( !initialized ){
            return;
        }
        interactionManager.loadAd( context, adId, false );
    }

    @Override
    public void loadBanner(Context context, String adId, int width, int height) {
        // Loading and showing a banner share one path.
        showBanner( context, adId, width, height );
    }

    @Override
    public void init(Context context, String sAppId, String sAppName,String channel,String sContentId, boolean bClickConfirm, AdCallback listener) {
        // Guards repeat calls only after success; calls made while an earlier init is still
        // pending each start another SDK init.
        if( !initialized ) {
            AdLog.log("tInit channel=" + channel + ",bClickConfirm=" + bClickConfirm+ ",appId:"+sAppId+",appName:"+sAppName);
            MiMoNewSdk.init(context, sAppId, sAppName,
                    new MIMOAdSdkConfig.Builder()
                            .setDebug(false)
                            .build(),
                    new IMediationConfigInitListener() {
                        @Override
                        public void onFailed(int errCode) {
                            // Keeps the platform unusable so every guarded call keeps returning
                            // early.
                            initialized = false;
                            if (listener != null) {
                                listener.onCloseWithMessage("mediation config init failed errCode=" + errCode);
                            }
                            AdLog.log("mediation config init failed errCode=" + errCode);
                        }

                        @Override
                        public void onSuccess() {
                            // From here on the guarded load and show methods proceed.
                            initialized = true;
                            if (listener != null) {
                                // Success is reported through onClose, failure through
                                // onCloseWithMessage with the error code.
                                listener.onClose();
                            }
                            AdLog.log("mediation config init success");

                        }
                    });
        }
    }
    @Override
    public void showSplash(Context context, String adId, String adCode, String activity, boolean bNoSdk, int bottomView) {
        if( !initialized ){
            AdLog2.log("广告未初始化");
            return;
        }
        // The extras cross over: adCode goes under "adId" and adId under "adType", and
        // SplashActivity reads them by those keys.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("adId", adCode);
        intent.putExtra("adType", adId);
        intent.putExtra("gotoActivityName", activity);
        intent.putExtra("bottomIcon", bottomView);
        context.startActivity(intent);
    }

    @Override
    public void setNativeClickable(String adId, boolean bClick) {
        if( !initialized ){
            return;
        }
        BannerAdController nativeAdLoaderManager = nativeAds.get(adId);
        if( nativeAdLoaderManager == null ){
            nativeAdLoaderManager = new BannerAdController();
            nativeAds.put( adId, nativeAdLoaderManager );
        }

        // bClick is passed through as the hidden flag.
        nativeAdLoaderManager.setAdHidden(bClick);
    }

    @Override
    public void setNativePrice(String adId, String adCode) {
        if( !initialized ){
            return;
        }

        BannerAdController nativeAdLoaderManager = nativeAds.get(adId);
        if( nativeAdLoaderManager == null ){
            nativeAdLoaderManager = new BannerAdController();
            nativeAds.put( adId, nativeAdLoaderManager );
        }

        // Despite the name, this closes the ad identified by adCode.
        nativeAdLoaderManager.closeAd(adCode);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isFullVideoLoaded(String adId) {
        // Loaded and ready share one check.
        return isFullVideoReady( adId );
    }

    @Override
    public boolean showFullVideo(String adId, String orientation, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew, int count) {
        // count is dropped.
        return showFullVideoInternal( adId, orientation, activity, width, height, interactListener, bNew );
    }

    @Override
    public boolean showFullVideoInternal(String adId, String orientation, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew) {
        if( !initialized ){
            AdLog2.log("未初始化");
            return false;
        }

        // Managers are keyed by orientation here, unlike loadFullVideo and isFullVideoReady, which
        // key by adId.
        InteractionAdController fullVideoAdLoaderManager = fullVideoAds.get(orientation);
        if( fullVideoAdLoaderManager == null ){
            fullVideoAdLoaderManager = new InteractionAdController();

            fullVideoAds.put( orientation, fullVideoAdLoaderManager );
        }
        else if( bNew ){
            AdLog2.log("未重新初始化前="+fullVideoAdLoaderManager);

            fullVideoAds.remove( orientation );

            fullVideoAdLoaderManager = new InteractionAdController();
            fullVideoAds.put( orientation, fullVideoAdLoaderManager );

            AdLog2.log("重新初始化后="+fullVideoAdLoaderManager);
        }

        return fullVideoAdLoaderManager.showAd( adId, orientation, activity, width, height, interactListener );
    }

    @Override
    public boolean showInteraction(String adId, String orientation, Context context, AdFullListener listener, int count) {
        if( !initialized ){
            return false;
        }
        return interactionManager.showVideo( adId, orientation, context, listener );
    }

    @Override
    public void closeBanner(String adId, String adCode) {
        // Closing a banner is the same operation as confirming it.
        setBannerConfirm( adId, adCode );
    }

    @Override
    public void showReward(Context context, String adId, int count) {
        if( !initialized ){
            return;
        }

        NativeAdLoader2 rewardAdManager = rewardAds.get(adId);
        if( rewardAdManager == null ){
            rewardAdManager = new NativeAdLoader2();

            rewardAds.put( adId, rewardAdManager );
        }
        // count is passed through to the loader.
        rewardAdManager.loadAd( context, adId, count );
    }

    @Override
    public void checkInit(Context context, String adId) {
        // Only logs; it does not start init.
        if( !initialized ){
            AdLog2.log("未初始化");
        }
    }

    @Override
    public void showBanner(Context context, String adId, int width, int height) {
        if( !initialized ){
            return;
        }

        FeedAdManager feedAdManager = bannerAds.get(adId);
        if (feedAdManager == null) {
            feedAdManager = new FeedAdManager();

            bannerAds.put(adId, feedAdManager);
        }
        feedAdManager.loadAd( context, adId, width, height );
    }

    @Override
    public void showNative(Context context, String adId, int width, int height, float perc) {
        if( !initialized ){
            return;
        }
        BannerAdController nativeAdLoaderManager = nativeAds.get(adId);
        if( nativeAdLoaderManager == null ){
            nativeAdLoaderManager = new BannerAdController();
            nativeAds.put( adId, nativeAdLoaderManager );
        }

        nativeAdLoaderManager.prefetch(context, adId, width, height, perc);
    }

    @Override
    public boolean isFullVideoReady(String adId) {
        if( !initialized ){
            AdLog2.log("未初始化");
            return false;
        }

        // Asking about an unknown id creates an empty manager, so the first query for an id
        // normally reports not ready.
        InteractionAdController fullVideoAdLoaderManager = fullVideoAds.get(adId);
        if( fullVideoAdLoaderManager == null ){
            fullVideoAdLoaderManager = new InteractionAdController();

            fullVideoAds.put( adId, fullVideoAdLoaderManager );
        }

        return fullVideoAdLoaderManager.isAdReady();
    }

    @Override
    public boolean isInteractionReady() {
         if( !initialized ){
            return false;
        }
        return interactionManager.supportsReward();
    }

    @Override
    public int getBannerRank(String adId) {
        // Delegates to the same lookup.
        return queryBannerRank( adId );
    }

    @Override
    public void setBannerConfirm(String adId, String adCode) {
        if( !initialized ){
            return;
        }

        FeedAdManager feedAdManager = bannerAds.get(adId);
        // Unlike the other banner paths, this does not create a manager for an unknown id, so
        // closing one is a no-op.
        if (feedAdManager != null) {
            feedAdManager.close(adCode);
        }
    }

    @Override
    public void preloadFullVideo(Context context, String adId, int count) {
        // count is dropped; preloading is an ordinary load.
        loadFullVideo( context, adId );
    }

    @Override
    public boolean isInteractionLoaded() {
        if( !initialized ){
            return false;
        }
        return interactionManager.isReady();
    }

    @Override
    public int queryBannerRank(String adId) {
        if( !initialized ){
            // 0 is returned both when uninitialized and whatever the manager reports.
            return 0;
        }

        FeedAdManager feedAdManager = bannerAds.get(adId);
        if (feedAdManager == null) {
            feedAdManager = new FeedAdManager();
            bannerAds.put(adId, feedAdManager);
        }
        // Reports the manager's ad type value as the rank.
        return feedAdManager.getAdType();
    }

    @Override
    public boolean hasInteractionAd() {
        // Skips the init check; it reports only the shared loader's showing state.
        return interactionManager.isShowing();
    }

    @Override
    public boolean isFullVideoShown(String adId) {
        // Uses get without creating, so an unknown id reports false without adding an entry.
        InteractionAdController fullVideoAdLoaderManager = fullVideoAds.get(adId);
        if( fullVideoAdLoaderManager == null ){
            return false;
        }

        return fullVideoAdLoaderManager.isShowing();
    }
}

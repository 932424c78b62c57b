/*
 * Declares the ad API that callers use without naming a platform. A static factory maps a
 * PlatformType to its implementation, and abstract methods cover loading, showing, querying and
 * closing banner, feed, native, full video, reward video and splash ads. initPlatform combines the
 * factory with init, so a caller can start a platform in one step and then call the other methods
 * on the object that create returns.
 */
package com.ss.lib_ads.core;

import ads.manager.AdCallback;
import ads.manager.AdEventListener;
import ads.manager.AdProgressListener;
import ads.manager.AdInteractListener;
import ads.manager.AdFullListener;
import ads.manager.AdViewListener;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.ss.lib_ads.PlatformType;
import com.ss.lib_ads.api.XiaomiAdPlatform;
import com.ss.lib_ads.enums.SizeType;

public abstract class AdPlatform {

    /**
     * 创建广告平台
     *
     * @param adType 平台类型
     * @return 广告平台
     */
    @Nullable
    public static AdPlatform create(PlatformType adType) {
        // The Xiaomi case returns the singleton, so repeated create calls share one platform's
        // maps and init state. A null adType throws NullPointerException from the switch, and an
        // unmatched constant throws RuntimeException.
        switch (adType)
        {
            case Xiaomi:
                return XiaomiAdPlatform.getInstance();
            default:
                throw new RuntimeException("AdType doesn't exist!");
        }
    }

    public static void initPlatform(PlatformType type,Context context, String appId, String appName,String extraAppId,String extraAppKey, boolean autoLoad, AdCallback callback) {
        // Because init runs on the singleton, calling initPlatform again after a successful init
        // has no further effect on XiaomiAdPlatform.
        create(type).init( context,  appId,  appName,extraAppId, extraAppKey,  autoLoad,  callback);
    }

    /**
     * init has an empty body rather than being abstract, so a subclass that needs no setup may
     * leave it out. XiaomiAdPlatform overrides it and reports the result through callback.
     */
    public void init(Context context, String appId, String appName,String extraAppId,String extraAppKey, boolean autoLoad, AdCallback callback) {}
    /**
     * In the feed, banner, native and full-video methods, adId is the key that ties a load call to
     * the later show, query and close calls.
     */
    public abstract void loadFullVideo(Context context, String adId);
    public abstract void preloadFeed(Context context, String adId, int width, int height);
    public abstract void preloadBanner(Context context, String adId, int width, int height, float perc);
    public abstract void loadRewardVideo(Context context, String adId, int count);
    public abstract void preloadFullVideo(Context context, String adId, int count);
    public abstract boolean isInitialized();
    public abstract boolean isFullVideoLoaded(String adId);
    public abstract boolean showFullVideo(String slotName, String adId, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew, int count);
    public abstract boolean showFullVideoInternal(String slotName, String adId, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew);
    public abstract boolean showRewardVideo(String slotName, String adId, Context context, AdFullListener listener, int count);
    public abstract int getFeedAdType(String adId);
    public abstract int queryFeedAdType(String adId);
    public abstract View createFeedView(String slotName, Activity activity, SizeType type, String adId, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener);
    public abstract View createBannerView(String slotName, String adId, Activity activity, ViewGroup container, int width, int height, AdProgressListener listener);
    public abstract View createFeedBanner(String slotName, String adId, Activity activity, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener);
    public abstract void closeFeedAd(String adId, String closeReason);
    public abstract void closeFeed(String adId, String closeReason);
    public abstract void checkInit(Context context, String adId);
    public abstract void loadFeed(Context context, String adId, int width, int height);
    public abstract void showSplash(Context context, String slotName, String adId, String gotoActivityName, boolean autoLoad, int bottomIcon);
    public abstract boolean isFullVideoReady(String adId);
    public abstract boolean isRewardVideoSupported();
    public abstract boolean isRewardVideoReady();
    public abstract void prefetchBanner(Context context, String adId, int width, int height, float perc);
    public abstract void setBannerHidden(String adId, boolean hidden);
    public abstract void closeBanner(String adId, String closeReason);
    public abstract void loadNativeAds(Context context, String adId, int count);
    public abstract void getNativeAdView(Activity activity, String slotName, String adId, AdViewListener listener);
    public abstract boolean isRewardVideoShowing();
    public abstract boolean isFullVideoShown(String adId);
}

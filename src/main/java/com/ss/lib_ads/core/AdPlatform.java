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

/**
 * Base for ad platforms; subclasses implement loading, showing and readiness checks for each ad
 * kind, keyed by string ids.
 */
public abstract class AdPlatform {

    /**
     * 创建广告平台
     *
     * @param adType 平台类型
     * @return 广告平台
     */
    @Nullable
    public static AdPlatform create(PlatformType adType) {
        // Switching on a null adType throws NullPointerException, so the method never returns null
        // despite the annotation.
        switch (adType)
        {
            case Xiaomi:
                return XiaomiAdPlatform.getInstance();
            default:
                // Reached only by enum constants with no case here.
                throw new RuntimeException("AdType doesn't exist!");
        }
    }

    /**
     * Looks up the platform for type and forwards the init arguments unchanged.
     */
    public static void initPlatform(PlatformType type,Context context, String sAppId, String sAppName,String channel,String sContentId, boolean bClickConfirm, AdCallback callback) {
        create(type).init( context,  sAppId,  sAppName,channel, sContentId,  bClickConfirm,  callback);
    }

    /**
     * Does nothing by default; platforms needing SDK setup override it.
     */
    public void init(Context context, String sAppId, String sAppName,String channel,String sContentId, boolean bClickConfirm, AdCallback callback) {}
    public abstract void loadFullVideo(Context context, String adId);
    public abstract void loadBanner(Context context, String adId, int width, int height);
    public abstract void loadNative(Context context, String adId, int width, int height, float perc);
    public abstract void loadInteraction(Context context, String adId, int count);
    public abstract void preloadFullVideo(Context context, String adId, int count);
    public abstract boolean isInitialized();
    public abstract boolean isFullVideoLoaded(String adId);
    public abstract boolean showFullVideo(String adId, String orientation, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew, int count);
    public abstract boolean showFullVideoInternal(String adId, String orientation, Activity activity, int width, int height, AdInteractListener interactListener, boolean bNew);
    public abstract boolean showInteraction(String adId, String orientation, Context context, AdFullListener listener, int count);
    public abstract int getBannerRank(String adId);
    public abstract int queryBannerRank(String adId);
    public abstract View createBanner(String adId, Activity activity, SizeType type, String adID, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener);
    public abstract View createNativeView(String adId, String adCode, Activity activity, ViewGroup container, int width, int height, AdProgressListener listener);
    public abstract View createFeedBanner(String adId, String adCode, Activity activity, ViewGroup container, int width, int height, boolean bNew, AdEventListener listener);
    public abstract void closeBanner(String adId, String adCode);
    public abstract void setBannerConfirm(String adId, String adCode);
    public abstract void checkInit(Context context, String adId);
    public abstract void showBanner(Context context, String adId, int width, int height);
    public abstract void showSplash(Context context, String adId, String adPlace, String activity, boolean bNoSdk, int bottomView);
    public abstract boolean isFullVideoReady(String adId);
    public abstract boolean isInteractionReady();
    public abstract boolean isInteractionLoaded();
    public abstract void showNative(Context context, String adId, int width, int height, float perc);
    public abstract void setNativeClickable(String adId, boolean bClick);
    public abstract void setNativePrice(String adId, String adCode);
    public abstract void showReward(Context context, String adId, int count);
    public abstract void loadReward(Activity activity, String adId, String cate, AdViewListener listener);
    public abstract boolean hasInteractionAd();
    public abstract boolean isFullVideoShown(String adId);
}

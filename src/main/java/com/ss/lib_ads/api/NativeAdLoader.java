/*
 * Keeps a small cache of mediation-SDK feed ads and turns them into views for callers. Calls to
 * getNativeAdView and loadAd add entries to adRequestQueue. Entries with a listener are display
 * requests and sit ahead of prefetch entries, which have no listener. loadNativeAd runs one
 * single-ad load at a time, guarded by loading. Each result goes to returnAdView, which removes
 * the queue head and either answers its listener with a built view or error, or just keeps the
 * result cached. It then chains the next load until nothing is queued and the cache is full.
 * context, activity and adUnitId are shared fields that every later load and view build reads, so
 * the public entry points must set them first.
 */
package com.ss.lib_ads.api;

import ads.manager.AdViewListener;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ss.lib_ads.R;
import com.ss.lib_ads.utils.ActivityProvider;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.ScreenUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：信息流线加载器
 */
final class NativeAdLoader {
    private String logTag = "NativeAdExT";
    /**
     * Overwritten by each public call; chained loads and buildAdView use whatever the latest call
     * stored.
     */
    private Context context;
    private Activity activity;
    /**
     * One inflated layout reused for every ad while it is detached; buildAdView inflates a new one
     * only when this is null or still has a parent.
     */
    private View developView = null;
    private ViewGroup containerView;
    // 广告是否在加载中
    private boolean loading;
    /**
     * Read when each load starts, so a later call with another unit changes what queued loads
     * fetch.
     */
    private String adUnitId;
    private String appId;
    private String extraInfo;
    // 缓存有效期 默认为30分钟
    private final long cacheExpireMillis = 1800000;
    // 请求超时时间，默认为5秒
    private final long requestTimeoutMillis = 5000;
    // 缓存的广告最大个数
    private int maxCacheCount = 3;
    // 最近一次广告请求的时间
    private long lastLoadTime;
    /**
     * Replaced by a new MMAdFeed on each load.
     */
    private MMAdFeed feedLoader;
    private ViewGroup rootContainer;
    /**
     * Click area found inside developView on inflation and registered with the ad as its only
     * click view.
     */
    private ViewGroup adContainer;
    private TextView titleView;
    /**
     * Call-to-action text view, passed to registerView as the CTA view and given the ad's CTA
     * text.
     */
    private TextView ctaView;

    // 已缓存的广告
    private List<CachedNativeAd> nativeAdList = new ArrayList<>();
    // 广告请求队列
    private List<NativeAdRequest> adRequestQueue = new ArrayList<>();


    /**
     * 广告请求封装类
     */
    public class NativeAdRequest {
        /**
         * Null for prefetch entries, which returnAdView drops without notifying anyone.
         */
        public AdViewListener listener;
        /**
         * True only for entries added by getNativeAdView; false entries exist just to make
         * loadNativeAd fetch one more ad into the cache.
         */
        public boolean isRealRequest;

        public NativeAdRequest(AdViewListener listener, boolean isRealRequest) {
            this.listener = listener;
            this.isRealRequest = isRealRequest;
        }
    }

    /**
     * 缓存的信息流广告封装类
     */
    public class CachedNativeAd {
        public MMFeedAd feedAd;  // 信息流广告对象
        public View adView;  // 广告视图
        public long createTime;  // 创建时间
        public long shownTime;  // 广告展示的时间

        /**
         * createTime is the load moment that getNativeAdView compares against cacheExpireMillis.
         */
        public CachedNativeAd(MMFeedAd feedAd) {
            this.feedAd = feedAd;
            this.adView = null;
            this.createTime = System.currentTimeMillis();
            this.shownTime = 0;
        }
    }

    /**
     * 响应广告展示请求
     */
    public void getNativeAdView(final Activity activity, final String appId, String adUnitId, final AdViewListener listener) {
        this.activity = activity;
        this.context = activity;
        this.adUnitId = adUnitId;
        this.appId = appId;
        // The fields above are already updated, but with no listener no request is queued and no
        // load starts.
        if (listener == null) {
            return;
        }
        AdLog.d(logTag, "getNativeAdView mAdRequestQueue:" + adRequestQueue.size() + "  mNativeAdList:" + nativeAdList.size());
        // The width is only logged.
        int screenWidth = ScreenUtils.getScreenWidth(this.activity);
        AdLog.d(logTag, "screenWidth:" + screenWidth);
        // Display requests go ahead of the prefetch entries, so the next cached ad serves them.
        int index = 0;
        while (index < adRequestQueue.size() && adRequestQueue.get(index).isRealRequest) {
            index++;
        }
        // Example: with a queue of real, real, prefetch, index stops at 2, so this request is
        // answered third, before the prefetch.
        adRequestQueue.add(index, new NativeAdRequest(listener, true));
        // Ads cached longer than cacheExpireMillis are dropped rather than shown.
        while (nativeAdList.size() > 0 && System.currentTimeMillis() - nativeAdList.get(0).createTime > cacheExpireMillis) {
            // Ads are appended in load order, so the oldest is always at index 0 and checking only
            // the head is enough.
            nativeAdList.remove(0);
        }

        // With an empty cache the new request waits in the queue; returnAdView answers it when a
        // load finishes.
        if (nativeAdList.size() == 0) {
            AdLog.d(logTag, "getNativeAdView mNativeAdList.size() == 0");
            loadNativeAd(activity);
        } else {
            AdLog.d(logTag, "getNativeAdView mNativeAdList.size() > 0");
            // Serves the queue head from the cache right away; returnAdView ends with its own load
            // attempt.
            returnAdView("");
            // A prefetch entry refills the slot just used; the second loadNativeAd returns early
            // while the earlier attempt still has loading set.
            if (nativeAdList.size() < maxCacheCount) {
                adRequestQueue.add(new NativeAdRequest(null, false));
                loadNativeAd(activity);
            }
        }
    }


    /**
     * Prefetch entry point: fills the cache up to count ads without any listener.
     */
    public void loadAd(Context context, String adUnitId, int count) {
        if (context == null) {
            return;
        }
        this.context = context;
        this.adUnitId = adUnitId;
        // A non-Activity context leaves the previous activity, or null, which loadNativeAd
        // replaces with the current activity.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        int screenWidth = ScreenUtils.getScreenWidth(context);
        AdLog.d(logTag, "loadAd: screenWidth:" + screenWidth);
        // A count below 1 keeps the previous limit.
        if (count >= 1) {
            this.maxCacheCount = count;
        }
        if (nativeAdList.size() < maxCacheCount) {  // 需要判断是否有必要加载广告
            // Example: limit 3 with 1 cached ad queues 2 prefetch entries and starts a single
            // load; the rest follow through returnAdView's chaining.
            int missingCount = maxCacheCount - nativeAdList.size();
            if (missingCount > 0) {  // 有必要则将请求放入请求队列开始加载信息流广告
                for (int i = 0; i < missingCount; i++) {
                    adRequestQueue.add(new NativeAdRequest(null, false));
                }
                loadNativeAd(context);
            }
        }
    }

    /**
     * Starts at most one load at a time. With nothing queued it still loads while the cache is
     * below maxCacheCount. Example: limit 3, cache 1, empty queue loads a 2nd ad; returnAdView
     * calls back here and a 3rd is loaded; the next call returns at the first check.
     */
    private void loadNativeAd(Context context) {
        AdLog.d(logTag, "loadExpressDrawNativeAd mAdRequestQueue:" + adRequestQueue.size() + "  mNativeAdList:" + nativeAdList.size());
        if (adRequestQueue.size() == 0 && nativeAdList.size() >= maxCacheCount) {  // 当前没有请求且缓存已满，不需要加载
            AdLog.d(logTag, "loadExpressDrawNativeAd mAdRequestQueue:" + adRequestQueue.size() + "  mNativeAdList:" + nativeAdList.size());
            return;
        }
        if (loading) {
            AdLog.d(logTag, "loadExpressDrawNativeAd is loading");
            return;
        }
        AdLog.d(logTag, "loadExpressDrawNativeAd=" + adUnitId);
        // A fresh loader per request, created with the current adUnitId and given onCreate before
        // load is called.
        feedLoader = new MMAdFeed(context, adUnitId);
        feedLoader.onCreate();
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageWidth = 240;
        adConfig.imageHeight = 240;
        // One ad per load, so each success adds at most one cache entry; onFeedAdLoaded reads only
        // index 0.
        adConfig.adCount = 1;
        // Falls back to the current activity when no Activity was ever stored, as after loadAd
        // with a plain context.
        adConfig.setFeedActivity(this.activity == null ? ActivityProvider.getCurrentActivity() : this.activity);

        feedLoader.load(adConfig, new MMAdFeed.FeedAdListener() {
            @Override
            public void onFeedAdLoadError(MMAdError error) {
                // Cleared first so the load that returnAdView chains is not refused by the loading
                // check.
                loading = false;
                // Always non-empty, so returnAdView takes its failure path and sends this text to
                // a waiting display request.
                final String errorInfoStr = "onNativeAdLoadFail:" + error.toString();
                AdLog.d(logTag, errorInfoStr);
                // The failure is posted to the main thread, because returnAdView may notify
                // listeners and build views; loadAd may have been given no activity.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        returnAdView(errorInfoStr);
                    }
                });
            }

            @Override
            public void onFeedAdLoaded(List<MMFeedAd> feedAds) {
                loading = false;
                AdLog.d(logTag, "onNativeAdLoaded");
                // A null or empty list and a null first ad are all reported as NO_AD, and nothing
                // is cached.
                if (feedAds != null && feedAds.size() > 0) {
                    MMFeedAd feedAd = feedAds.get(0);
                    if (feedAd != null) {
                        CachedNativeAd cachedNativeAd = new CachedNativeAd(feedAd);
                        // Appended at the tail, so returnAdView serves the oldest cached ad first.
                        nativeAdList.add(cachedNativeAd);
                        returnAdView("");
                    } else {
                        returnAdView("NO_AD");
                    }
                } else {
                    returnAdView("NO_AD");
                }
            }
        });

        int screenWidth = ScreenUtils.getScreenWidth(context);
        AdLog.d(logTag, "adViewWidth:" + screenWidth + "  adViewHeight:" + screenWidth);

        lastLoadTime = System.currentTimeMillis();
        // Set after load is issued; until a callback clears it, further loadNativeAd calls return
        // early.
        loading = true;
    }

    /**
     * Each call consumes at most one queue head. A prefetch head is dropped and its ad stays
     * cached. A display head gets the error or the oldest cached ad as a built view.
     */
    private synchronized void returnAdView(String errorInfo) {
        AdLog.d(logTag, "ReturnAdView mAdRequestQueue:" + adRequestQueue.size() + "  mNativeAdList:" + nativeAdList.size());
        if (adRequestQueue.size() > 0) {
            NativeAdRequest request = adRequestQueue.remove(0);
            AdViewListener listener = request.listener;
            // Only the next load is needed here; the loaded ad, if any, remains in nativeAdList
            // for later display requests.
            if (listener == null || !request.isRealRequest) {
                if (adRequestQueue.size() > 0) {
                    loadNativeAd(context);
                }
                return;
            }
            // 向界面返回广告结果
            if (!TextUtils.isEmpty(errorInfo)) {
                listener.onAdViewShown(null, errorInfo);
                if (adRequestQueue.size() > 0) {
                    loadNativeAd(context);
                }
                return;
            }

            CachedNativeAd nativeAd = null;
            // The cache can be empty here, for example when a prefetch head already let an earlier
            // ad stay cached and it was taken meanwhile; the listener then gets "no cache".
            if (nativeAdList.size() > 0) {
                nativeAd = nativeAdList.remove(0);
            }
            if (nativeAd != null) {
                View adView = buildAdView(nativeAd.feedAd, listener);
                AdLog.d(logTag, "GetNativeAdView atNativeAdView:" + adView.hashCode());
                listener.onAdViewShown(adView, "");
            } else {
                listener.onAdViewShown(null, "no cache");
            }
        }
        // After a success a new load is tried. loadNativeAd itself returns when nothing is
        // queued and the cache is full, or when a load is already running. A failure with nothing
        // queued ends the chain until the next request.
        if (TextUtils.isEmpty(errorInfo)) {
            loadNativeAd(context);
        }
    }

    /**
     * 组装广告视图
     */
    private View buildAdView(final MMFeedAd feedAd, final AdViewListener listener) {
        // Inflation and the lookups of adContainer and ctaView happen on the first build and
        // whenever the previous view is still attached to a container.
        if (developView == null || developView.getParent() != null) {
            AdLog.d(logTag, "mDevelopView==null");
            developView = LayoutInflater.from(context).inflate(R.layout.view_native_ad, null);
            adContainer = developView.findViewById(R.id.view_ad_view);
            ctaView = developView.findViewById(R.id.view_ad_cta);
        } else {
            AdLog.d(logTag, "mDevelopView!=null");
        }
        // Reset to visible each time the reused view is handed out.
        developView.setVisibility(View.VISIBLE);
        List<View> clickViews = new ArrayList<>();
        // Both lists hold one view each, taken from the current developView, and are handed to
        // registerView.
        clickViews.add(adContainer);
        List<View> ctaViews = new ArrayList<View>();
        ctaViews.add(ctaView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);

        // Binds the ad to developView and forwards its events to the caller's listener: a click
        // calls onAdReady, an error calls onAdError with the SDK error text, and an impression
        // calls onAdValue with 0.0.
        feedAd.registerView(context, (ViewGroup) developView, adContainer, clickViews, ctaViews, params, new MMFeedAd.FeedAdInteractionListener() {
            @Override
            public void onAdClicked(MMFeedAd mmFeedAd) {
                AdLog.d(logTag, "onAdClicked");
                if (listener != null) {
                    listener.onAdReady();
                }
            }

            @Override
            public void onAdError(MMFeedAd mmFeedAd, MMAdError mmAdError) {
                AdLog.d(logTag, "onAdError");
                if (listener != null) {
                    listener.onAdError(mmAdError.toString());
                }
            }

            @Override
            public void onAdShown(MMFeedAd mmFeedAd) {
                AdLog.d(logTag, "onAdImpressed");
                if (listener != null) {
                    listener.onAdValue(0.0);
                }
            }
        }, new MMFeedAd.FeedAdVideoListener() {
            // Video events are only logged and never reach the listener.
            @Override
            public void onProgressUpdate(long current, long duration) {
                AdLog.d(logTag, "onProgressUpdate");
            }

            @Override
            public void onVideoCompleted() {
                AdLog.d(logTag, "onVideoCompleted");
            }

            @Override
            public void onVideoError(MMAdError mmAdError) {
                AdLog.d(logTag, "onVideoError=" + mmAdError.toString());
            }

            @Override
            public void onVideoLoaded(int duration) {
                AdLog.d(logTag, "onVideoLoaded");
            }

            @Override
            public void onVideoPause() {
                AdLog.d(logTag, "onVideoPause");
            }

            @Override
            public void onVideoResume() {
                AdLog.d(logTag, "onVideoResume");
            }

            @Override
            public void onVideoStart() {
                AdLog.d(logTag, "onVideoStart");
            }
        });

        ((TextView) developView.findViewById(R.id.view_title)).setText(feedAd.getTitle());
        ((TextView) developView.findViewById(R.id.view_desc)).setText(feedAd.getDescription());
        ImageView adLogoView = developView.findViewById(R.id.view_ad_logo);
        // A missing logo is cleared explicitly so a reused developView does not keep the previous
        // ad's logo.
        if (feedAd.getAdLogo() != null) {
            adLogoView.setImageBitmap(feedAd.getAdLogo());
        } else {
            adLogoView.setImageBitmap(null);
        }
        // With empty CTA text the view keeps whatever text it already had.
        if (!TextUtils.isEmpty(feedAd.getCTAText())) {
            ctaView.setText(feedAd.getCTAText());
        }
        ImageView imgIcon = developView.findViewById(R.id.view_icon);
        ImageView imgLarge = developView.findViewById(R.id.view_large_image);
        FrameLayout adVideoContainer = developView.findViewById(R.id.view_video_container);
        // Case 1 fills the large image, case 2 the icon, cases 3 and 4 the icon plus up to three
        // images, and case 5 the SDK video view; any other value changes no image or video views.
        int patternType = feedAd.getPatternType();
        switch (patternType) {
            case 1: {
                // With no images nothing is loaded and visibilities stay as the previous ad left
                // them.
                if (feedAd.getImageList().size() > 0) {
                    Glide.with(context).load(feedAd.getImageList().get(0).getUrl()).into(imgLarge);
                    imgLarge.setVisibility(View.VISIBLE);
                    imgIcon.setVisibility(View.GONE);
                    adVideoContainer.setVisibility(View.GONE);
                    setComposImgVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                // With an icon only the image is loaded here; visibilities are changed just in the
                // image-list branch.
                if (feedAd.getIcon() != null) {
                    Glide.with(context).load(feedAd.getIcon().getUrl()).into(imgIcon);
                } else if (feedAd.getImageList().size() > 0) {
                    Glide.with(context).load(feedAd.getImageList().get(0).getUrl()).into(imgIcon);
                    imgIcon.setVisibility(View.VISIBLE);
                    imgLarge.setVisibility(View.GONE);
                    adVideoContainer.setVisibility(View.GONE);
                    setComposImgVisibility(View.GONE);
                } else {
                    Toast.makeText(context, "图片url为空", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 3:
            case 4: {
                imgIcon.setVisibility(View.VISIBLE);
                adVideoContainer.setVisibility(View.GONE);
                imgLarge.setVisibility(View.GONE);
                if (feedAd.getIcon() != null) {
                    Glide.with(context).load(feedAd.getIcon().getUrl()).into(imgIcon);
                }
                // Images go in order into composImg1 to composImg3; null entries are skipped and
                // anything past the third is ignored.
                int size = feedAd.getImageList().size();
                if (size > 0) {
                    if (feedAd.getImageList().get(0) != null) {
                        Glide.with(context).load(feedAd.getImageList().get(0).getUrl()).into((ImageView) developView.findViewById(R.id.composImg1));
                    }
                    if (size > 1 && feedAd.getImageList().get(1) != null) {
                        Glide.with(context).load(feedAd.getImageList().get(1).getUrl()).into((ImageView) developView.findViewById(R.id.composImg2));
                    }
                    if (size > 2 && feedAd.getImageList().get(2) != null) {
                        Glide.with(context).load(feedAd.getImageList().get(2).getUrl()).into((ImageView) developView.findViewById(R.id.composImg3));
                    }
                    setComposImgVisibility(View.VISIBLE);
                }
                break;
            }
            case 5: {
                adVideoContainer.setVisibility(View.VISIBLE);
                imgLarge.setVisibility(View.GONE);
                imgIcon.setVisibility(View.GONE);
                setComposImgVisibility(View.GONE);
                View videoView = feedAd.getVideoView(context);
                // The SDK video view replaces the previous ad's and fills the container.
                adVideoContainer.removeAllViews();
                adVideoContainer.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            }
        }

        return developView;
    }

    /**
     * Shows or hides all three compos image views together, used to switch the multi-image layout
     * on or off.
     */
    private void setComposImgVisibility(int visibility) {
        developView.findViewById(R.id.composImg1).setVisibility(visibility);
        developView.findViewById(R.id.composImg2).setVisibility(visibility);
        developView.findViewById(R.id.composImg3).setVisibility(visibility);
    }

}

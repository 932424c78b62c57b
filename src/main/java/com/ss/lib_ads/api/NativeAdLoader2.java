/*
 * Keeps a small cache of loaded feed ads and a queue of requests waiting for them, and turns a
 * cached ad into a filled view when a caller asks for one. loadAd fills the queue with refill
 * entries and starts loading, and getNativeAdView queues a request that wants a view and answers
 * it from the cache or from the next load. Each load fetches one ad, and both load callbacks go
 * through returnAdView, which removes one queued request and may start the next load, so loads run
 * one after another. The loading flag, the queue and the cache are the state that loadNativeAd,
 * returnAdView and the two public entry points share. createNativeAdView fills the inflated layout
 * from the ad and registers it with the ad library, passing clicks, impressions and errors on to
 * the request's listener.
 */
package com.ss.lib_ads.api;

import ads.manager.AdViewListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ss.lib_ads.R;
import com.ss.lib_ads.utils.ActivityProvider;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.ScreenUtils;
import com.ss.lib_ads.view.GroupImageLayout;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

import java.util.ArrayList;
import java.util.List;

final class NativeAdLoader2 {
    /**
     * Oldest first: new ads are appended by the load callback, and both the expiry check and
     * returnAdView take from index 0.
     */
    private List<CachedNativeAd> cachedAds;
    /**
     * Requests with a callback and isDisplayRequest want a view; entries with a null callback only
     * reserve a load to refill the cache.
     */
    private List<NativeAdRequest> requestQueue;

    public String tag = "NativeAdEx";
    private Context context;
    private View view = null;
    private MMAdFeed feedLoader;
    private Activity activity;
    private String slotId;
    private ViewGroup contentView;
    private ViewGroup rootView;
    private ViewGroup containerView;
    private TextView titleView, subtitleView;
    private final long requestTimeoutMillis = 5000;

    /**
     * 1800000 ms is 30 minutes, measured from CachedNativeAd.createdTime.
     */
    private final long cacheExpireMillis = 1800000;
    private long lastRequestTime;
    private String lastError;

    /**
     * Set once a load has been started and cleared in either load callback; while it is set
     * loadNativeAd returns at once, so at most one load is in flight.
     */
    private boolean loading = false;
    /**
     * Defaults to 3; loadAd replaces it only with a value of 1 or more.
     */
    private int maxCachedAds = 3;
    private String slotName;

    /**
     * One loaded ad; createdTime is stamped at construction and is what the expiry check in
     * getNativeAdView compares against.
     */
    public class CachedNativeAd {
        public View view;
        public MMFeedAd feedAd;
        public long createdTime;
        public long shownTime;

        public CachedNativeAd(MMFeedAd feedAd) {
            this.feedAd = feedAd;
            this.view = null;
            this.createdTime = System.currentTimeMillis();
            this.shownTime = 0L;
        }
    }

    /**
     * One queue entry; only an entry with a callback and isDisplayRequest set receives a view or
     * an error.
     */
    public class NativeAdRequest {
        public AdViewListener callback;
        public boolean isDisplayRequest;

        public NativeAdRequest(AdViewListener callback, boolean isDisplayRequest) {
            this.callback = callback;
            this.isDisplayRequest = isDisplayRequest;
        }
    }

    public NativeAdLoader2() {
        cachedAds = new ArrayList<>();
        requestQueue = new ArrayList<>();
    }

    /**
     * Starts one ad load unless nothing is waiting and the cache is full, or a load is already
     * running. For example, with an empty queue, three cached ads and maxCachedAds 3 it returns
     * without loading. The result always comes back through returnAdView.
     */
    private void loadNativeAd(Context ctx) {

        AdLog.log(tag, "loadExpressDrawNativeAd mAdRequestQueue:" + requestQueue.size() + "  mNativeAdList:" + cachedAds.size());
        if (requestQueue.size() == 0 && cachedAds.size() >= maxCachedAds) {
            AdLog.log(tag, "loadExpressDrawNativeAd mAdRequestQueue:" + requestQueue.size() + "  mNativeAdList:" + cachedAds.size());
            return;
        }

        if (loading) {
            AdLog.log(tag, "loadExpressDrawNativeAd is loading");
            return;
        }
        AdLog.log(tag, "loadExpressDrawNativeAd=" + slotId);
        // A new feed loader is built for every load and replaces the previous one in feedLoader.
        feedLoader = new MMAdFeed(ctx, slotId);
        feedLoader.onCreate();

        MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageWidth = 240;
        adConfig.imageHeight = 240;
        // One ad per load, so each successful load adds at most one entry to the cache.
        adConfig.adCount = 1;
        // Without a stored activity the current activity from ActivityProvider is used.
        adConfig.setFeedActivity(activity == null ? ActivityProvider.getCurrentActivity() : activity);

        feedLoader.load(adConfig, new MMAdFeed.FeedAdListener() {
            @Override
            public void onFeedAdLoadError(MMAdError error) {
                loading = false;
                String strError = "onNativeAdLoadFail:" + error.toString();
                AdLog.log(tag, strError);
                // The failure is passed back on the main thread; loadAd may have been given no
                // activity.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        returnAdView(strError);
                    }
                });
            }

            @Override
            public void onFeedAdLoaded(List<MMFeedAd> mmFeedAds) {
                loading = false;
                AdLog.log(tag, "onNativeAdLoaded");
                if (mmFeedAds != null && mmFeedAds.size() > 0) {
                    MMFeedAd feedAd = mmFeedAds.get(0);

                    if (feedAd != null) {
                        CachedNativeAd cachedAd = new CachedNativeAd(feedAd);
                        cachedAds.add(cachedAd);
                        returnAdView("");
                    } else {
                        returnAdView("NO_AD");
                    }
                } else {
                    returnAdView("NO_AD");
                }
            }
        });

        // The screen size is only logged here.
        int screenWidth = ScreenUtils.getScreenWidth(ctx);
        int screenHeight = ScreenUtils.getScreenHeight(ctx);
        AdLog.log(tag, "adViewWidth:" + screenWidth + "  adViewHeight:" + screenHeight);
        // lastRequestTime and the loading flag are set after load() has been called.
        lastRequestTime = System.currentTimeMillis();
        loading = true;
    }

    /**
     * Removes the first request. A shown request gets a view, an error or "no cache"; a prefetch
     * request only triggers the next load. Loads stop once the queue is empty and the cache holds
     * maxCachedAds, or a load fails with the queue empty.
     */
    private synchronized void returnAdView(String errorMsg) {

        AdLog.log(tag, "ReturnAdView mAdRequestQueue:" + requestQueue.size() + "  mNativeAdList:" + cachedAds.size());
        // Example with maxCachedAds 3 and an empty cache after loadAd: the queue holds three
        // refill entries; each successful load adds one ad, removes one entry and, while entries
        // remain, starts the next load, so the third reply leaves three cached ads and an empty
        // queue.
        if (requestQueue.size() > 0) {

            NativeAdRequest request = requestQueue.remove(0);
            // Refill entries, with a null callback, take the else branch and only keep the load
            // chain going.
            if (request.callback != null && request.isDisplayRequest) {
                // A failed load is reported to this one caller with a null view; the next load
                // starts only if more requests are waiting.
                if (!TextUtils.isEmpty(errorMsg)) {
                    request.callback.onAdViewShown(null, errorMsg);
                    if (requestQueue.size() > 0) {
                        loadNativeAd(context);
                    }
                    return;
                }

                AdLog.log(tag, "ari.showByEnd:" + request.isDisplayRequest);
                CachedNativeAd cachedAd = null;
                // The oldest cached ad goes to this request, and it is removed from the cache.
                if (cachedAds.size() > 0) {
                    cachedAd = cachedAds.remove(0);
                }
                if (cachedAd != null) {

                    // The requesting callback also becomes the listener for this view's clicks,
                    // impressions and errors.
                    View view = createNativeAdView(cachedAd.feedAd,request.callback);
                    AdLog.log(tag, "GetNativeAdView atNativeAdView:" + view.hashCode());
                    request.callback.onAdViewShown(view, "");
                } else {
                    request.callback.onAdViewShown(null, "no cache");
                }
            } else {
                if (requestQueue.size() > 0) {
                    loadNativeAd(context);
                }
                return;
            }
        }

        // Reached after a shown request is answered and when the queue is empty, so the cache
        // keeps refilling until it reaches maxCachedAds; a failure with nothing queued ends the
        // chain until the next request.
        if (TextUtils.isEmpty(errorMsg)) {
            loadNativeAd(context);
        }
    }

    /**
     * Inflates the insert layout and fills it by the ad's pattern type: types 1 to 3 show one
     * image, using the first listed image or else the icon; type 4 shows every image URL that is
     * not null or empty; type 5 puts the ad's video view into the video container. Other types
     * leave the image area untouched.
     */
    private View createNativeAdView(MMFeedAd feedAdObj, AdViewListener listener) {
        RelativeLayout nativeAdView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.xiaomi_native_insert, null);
        GroupImageLayout adImg = nativeAdView.findViewById(R.id.xiaomi_insert_img);
        TextView title = nativeAdView.findViewById(R.id.xiaomi_insert_title);
        TextView subTitle = nativeAdView.findViewById(R.id.xiaomi_insert_subtitle);
        ImageView icon = nativeAdView.findViewById(R.id.xiaomi_insert_icon);
        ImageView logo = nativeAdView.findViewById(R.id.xiaomi_insert_logo);
        TextView actionButton = nativeAdView.findViewById(R.id.xiaomi_insert_action);
        FrameLayout videoContainer = nativeAdView.findViewById(R.id.xiaomi_video_ly);


        List<MMAdImage> imageList = feedAdObj.getImageList();
        if (imageList != null) {
            AdLog.log(tag, "l=" + imageList.size());
        }
        AdLog.log(tag, "getPatternType=" + feedAdObj.getPatternType());
        switch (feedAdObj.getPatternType()) {
            case 1:
            case 2:
            case 3:
                if (feedAdObj.getImageList() != null
                        && feedAdObj.getImageList().size() > 0
                        && !TextUtils.isEmpty(feedAdObj.getImageList().get(0).getUrl())) {
                    MMAdImage img = feedAdObj.getImageList().get(0);
                    adImg.showSingleImage(img.getUrl(), img.getWidth(), img.getHeight());
                } else {
                    if (!TextUtils.isEmpty(feedAdObj.getIcon().getUrl())) {
                        MMAdImage img = feedAdObj.getIcon();
                        adImg.showSingleImage(img.getUrl(), img.getWidth(), img.getHeight());
                    } else {
                        AdLog.log(tag, "返回图片数组异常");
                    }
                }
                break;
            case 4:
                if (feedAdObj.getImageList() != null
                        && feedAdObj.getImageList().size() > 0) {
                    List<String> urlList = new ArrayList<>();

                    for (MMAdImage adImage : feedAdObj.getImageList()) {
                        if (adImage == null || TextUtils.isEmpty(adImage.getUrl())) {
                            continue;
                        }

                        urlList.add(adImage.getUrl());
                    }
                    adImg.setData(urlList);
                    break;
                }
                AdLog.log(tag, "返回图片数组异常1");
            case 5:
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.addView(feedAdObj.getVideoView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            default:
                break;
        }

        // An empty call-to-action text, title or description is replaced by a fixed fallback text.
        actionButton.setText(TextUtils.isEmpty(feedAdObj.getCTAText()) ? "查看更多" : feedAdObj.getCTAText());
        title.setText(TextUtils.isEmpty(feedAdObj.getTitle()) ? "这是一条广告" : feedAdObj.getTitle());
        subTitle.setText(TextUtils.isEmpty(feedAdObj.getDescription()) ? "这是一条广告" : feedAdObj.getDescription());

        icon.setBackgroundColor(Color.WHITE);
        if (feedAdObj.getAdLogo() != null) {
            logo.setImageBitmap(feedAdObj.getAdLogo());
        }

        // The icon image is fetched asynchronously by Glide from the ad's icon URL.
        Glide.with(context).load(feedAdObj.getIcon().getUrl()).into(icon);

        List<View> clickViews = new ArrayList<>();
        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(nativeAdView);
        clickViews.add(actionButton);

        // The whole inflated view is registered as the creative area and only the action button is
        // listed as a click view. Clicks are passed on as onAdReady, impressions as onAdValue(0.0)
        // and errors as onAdError; nothing is passed on when the listener is null.
        feedAdObj.registerView(
                context,
                nativeAdView,
                nativeAdView,
                creativeViews,
                clickViews,
                null,
                new MMFeedAd.FeedAdInteractionListener() {
                    @Override
                    public void onAdClicked(MMFeedAd ad) {
                        AdLog.log(tag, "onAdClicked");
                        if (listener != null) {
                            listener.onAdReady();
                        }
                    }

                    @Override
                    public void onAdShown(MMFeedAd ad) {
                        AdLog.log(tag, "onAdImpressed");
                        if (listener != null) {
                            listener.onAdValue(0.0);
                        }
                    }

                    @Override
                    public void onAdError(MMFeedAd ad, MMAdError error) {
                        AdLog.log(tag, "onAdError");
                        if (listener != null) {
                            listener.onAdError(error.toString());
                        }
                    }
                },
                new MMFeedAd.FeedAdVideoListener() {
                    @Override
                    public void onVideoStart() {
                        AdLog.log(tag, "onVideoStart");
                    }

                    @Override
                    public void onProgressUpdate(long current, long duration) {
                        AdLog.log(tag, "onProgressUpdate");
                    }

                    @Override
                    public void onVideoPause() {
                        AdLog.log(tag, "onVideoPause");
                    }

                    @Override
                    public void onVideoResume() {
                        AdLog.log(tag, "onVideoResume");
                    }

                    @Override
                    public void onVideoCompleted() {
                        AdLog.log(tag, "onVideoCompleted");
                    }

                    @Override
                    public void onVideoError(MMAdError error) {
                        AdLog.log(tag, "onVideoError=" + error.toString());
                    }

                    @Override
                    public void onVideoLoaded(int duration) {
                        AdLog.log(tag, "onVideoLoaded");
                    }
                });
        return nativeAdView;
    }

    /**
     * A null callback returns early, but the activity, context, slot id and name have already been
     * overwritten.
     */
    public void getNativeAdView(Activity activity, String slotName, String slotId, AdViewListener callback) {
        this.activity = activity;
        this.context = activity;
        this.slotId = slotId;
        this.slotName = slotName;
        if (callback == null) return;

        AdLog.log(tag, "getNativeAdView mAdRequestQueue:" + requestQueue.size() + "  mNativeAdList:" + cachedAds.size());

        int screenWidth = ScreenUtils.getScreenWidth(activity);
        AdLog.log(tag, "screenWidth:" + screenWidth);
        // Queued before any load or reply and ahead of the prefetch entries, so the next cached
        // ad or result is given to this request in order.
        int index = 0;
        while (index < requestQueue.size() && requestQueue.get(index).isDisplayRequest) {
            index++;
        }
        requestQueue.add(index, new NativeAdRequest(callback, true));
        // Ads cached longer than cacheExpireMillis are dropped rather than shown.
        while (cachedAds.size() > 0 && System.currentTimeMillis() - cachedAds.get(0).createdTime > cacheExpireMillis) {
            cachedAds.remove(0);
        }
        if (cachedAds.size() == 0) {
            AdLog.log(tag, "getNativeAdView mNativeAdList.size() == 0");
            loadNativeAd(activity);
        } else {
            AdLog.log(tag, "getNativeAdView mNativeAdList.size() > 0");
            returnAdView("");
            // A refill entry replaces the ad just handed out, so the cache moves back towards
            // maxCachedAds.
            if (cachedAds.size() < maxCachedAds) {
                requestQueue.add(new NativeAdRequest(null, false));
                loadNativeAd(activity);
            }
        }
    }

    /**
     * A null context is ignored. Queues one refill entry for each missing cached ad; for example,
     * maxCachedAds 3 with one cached ad adds two entries. Entries already waiting in the queue are
     * not counted.
     */
    public void loadAd(Context ctx, String slotId, int maxCachedAdsCount) {
        if (ctx == null) return;
        context = ctx;

        this.slotId = slotId;
        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        }
        int screenWidth = ScreenUtils.getScreenWidth(ctx);
        AdLog.log(tag, "loadAd: screenWidth:" + screenWidth);

        if (maxCachedAdsCount >= 1) maxCachedAds = maxCachedAdsCount;
        if (cachedAds.size() < maxCachedAds) {
            int missingCount = maxCachedAds - cachedAds.size();
            if (missingCount > 0) {
                for (int i = 0; i < missingCount; i++) {
                    requestQueue.add(new NativeAdRequest(null, false));
                }
                loadNativeAd(ctx);
            }
        }
    }
}

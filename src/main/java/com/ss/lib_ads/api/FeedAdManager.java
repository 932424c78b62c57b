/*
 * Loads feed ads through the MMAdFeed mediation SDK, queues them with their load time, and renders
 * the head of the queue into a layout root. The root is either a container supplied by the caller
 * or a transparent RelativeLayout added over the activity's content. showAdWithPercent stores the
 * sizing mode and then calls showInternal. showInternal chooses the root, drops expired entries,
 * and either shows an ad at once or starts a load with pendingShow set, so that the load callback
 * shows the ad when it arrives. The fields loading, pendingShow, requestedWidth, bufferedAd and
 * adQueue are shared state between show calls and SDK callbacks, and they decide whether a call
 * renders, preloads or waits. After each render, a delayed resize runs once on the next layout
 * pass to fix the root's size and position.
 */
package com.ss.lib_ads.api;

import ads.manager.AdEventListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ss.lib_ads.R;
import com.ss.lib_ads.enums.SizeType;
import com.ss.lib_ads.utils.ActivityProvider;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.ScreenUtils;
import com.ss.lib_ads.view.GroupImageLayout;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

final class FeedAdManager {
    /**
     * Age limit in milliseconds, 1800000 ms being 30 minutes. showInternal drops queued entries
     * older than this, and an older bufferedAd is not shown again from an empty queue.
     */
    private final long adCacheDuration = 1800000; //缓存长度
    private MMAdFeed feedLoader = null;
    public String logTag = "NativeAd1";
    /**
     * First-in, first-out list of loaded ads, with the head shown next. maxQueueSize limits only
     * the preload checks, so a load that was already running can still add past it.
     */
    private List<FeedAdEntry> adQueue = new ArrayList<>();
    /**
     * The entry currently rendered. It stays here after leaving the queue so an empty queue can
     * show it again, and it is destroyed only when a different entry replaces it.
     */
    private FeedAdEntry bufferedAd = null;
    public boolean ready = false;
    /**
     * Width as a fraction of the screen. In Percent mode a widthPercent of 80 gives 0.8. In Pixel
     * mode 540 px on a 1080 px screen gives 0.5. With a container it is recomputed from the
     * measured root width.
     */
    private float widthScale = 0;
    /**
     * Fraction of the screen height used as the overlay's Y offset when there is no container.
     * Only Percent mode sets it, so Pixel mode keeps the value from an earlier call.
     */
    private float topPercent = 0;
    private String slotName;
    /**
     * Checked against lastLoadTime, which loadAds sets when a request starts. Example: a load 3 s
     * ago blocks a preload, while one 6 s ago allows it if the queue holds fewer than maxQueueSize
     * entries.
     */
    private final long loadIntervalMillis = 5000;//同一代码位加载信息流广告间隔
    private long lastLoadTime;
    private GifImageView borderLightView;
    private Context context;
    private Activity activity;
    private AdEventListener adListener;
    /**
     * True from the moment loadAds starts a request until either SDK callback clears it.
     * requestFeedAd drops new requests while it is true.
     */
    private boolean loading = false;
    /**
     * When true, the load callback renders the new ad at once instead of only queueing it.
     */
    private boolean pendingShow = false;
    /**
     * Screen width stored by requestFeedAd and passed on to showNextAd by the load callback.
     */
    private int requestedWidth;
    private boolean showBorder = false;
    /**
     * Shared by every instance and created lazily by runOnMainThread.
     */
    private static Handler mainHandler;
    private SizeType sizeType = SizeType.Pixel;
    private boolean dismissed;
    private String adCodeId;
    private View bufferedView = null;
    private String closeReason;
    /**
     * Set on every showAdWithPercent call. When true, resize skips Y positioning and derives
     * widthScale from the measured root width.
     */
    private boolean hasContainer;
    private int maxQueueSize = 2;

    private ViewGroup layoutRoot;
    private TextView placeholderText;
    private TextView placeholderTitle;
    private ViewGroup spareContainer;
    private ViewGroup fallbackContainer;

    public FeedAdManager() {
    }

    /**
     * Returns the root the ad is drawn in. If the call comes from the same activity and no
     * container is given, the earlier overlay and its border view are reused. Otherwise both are
     * replaced, because they were attached to another activity's window.
     */
    private View showInternal(String codeId, Activity activity, ViewGroup expressContainer, int width, boolean showBorder, AdEventListener adListener) {
        if (expressContainer != null && expressContainer.getChildCount() > 0) {
            expressContainer.removeAllViews();
        }
        this.adListener = null;
        this.adListener = adListener;
        this.adCodeId = codeId;
        this.dismissed = false;

        int previousActivityHash = 0;
        boolean sameActivity = false;
        // Activities are compared by hashCode. A different hash means the cached root and border
        // view belong to another window and must not be reused.
        int activityHash = activity.hashCode();
        if (this.activity != null) {
            previousActivityHash = this.activity.hashCode();
            if (activityHash != previousActivityHash) {
                layoutRoot = null;
                borderLightView = null;
            } else {
                sameActivity = true;
            }
        } else {
            layoutRoot = null;
            borderLightView = null;
        }

        AdLog.log(logTag, "hash1:" + activityHash + " hash2:" + previousActivityHash);

        this.activity = activity;
        context = activity;

        this.showBorder = showBorder;

        // A supplied container always replaces the layout root. Without one, a new overlay is
        // created unless the same activity still holds its earlier root, which is shown again.
        if (expressContainer != null) {
            // createLayoutRoot sees a non-null root here, so it only makes the container visible
            // and does not add it to the activity's content view.
            layoutRoot = expressContainer;
            AdLog.log(logTag, "mLayoutRoot.parent=" + layoutRoot.getParent());
            this.createLayoutRoot(activity);
        } else if (!sameActivity || layoutRoot == null) {
            layoutRoot = null;
            this.createLayoutRoot(activity);
        } else {
            setVisible(true);
        }
        int screenWidth = ScreenUtils.getScreenWidth(this.activity);
        AdLog.log(logTag, "screenWidth:" + screenWidth);
        // Ads older than adCacheDuration are dropped rather than shown.
        while (adQueue.size() > 0 && System.currentTimeMillis() - adQueue.get(0).createTime > adCacheDuration) {
            adQueue.remove(0);
        }
        // With an empty queue, the last shown ad is shown again (if there is one and it has not
        // expired) while a new load starts with pendingShow set. The new ad then replaces it as
        // soon as it arrives.
        if (adQueue.size() == 0) {
            if (bufferedAd != null && System.currentTimeMillis() - bufferedAd.createTime <= adCacheDuration) {
                // With an empty queue, showNextAd falls back to bufferedAd, so the earlier ad is
                // drawn again.
                this.showNextAd(this.requestedWidth);
            }
            // Passing true sets pendingShow. If a load is already running, requestFeedAd still ORs
            // the flag in, so that load's result is shown when it arrives.
            this.requestFeedAd(activity, adCodeId, screenWidth, 0, true);
            return layoutRoot;
        }

        this.showNextAd(this.requestedWidth);
        setVisible(true);
        long now = System.currentTimeMillis();
        // showNextAd has just run the same check. If it started a load, lastLoadTime is fresh and
        // loading is true, so this call adds no second request.
        if ((now - lastLoadTime) >= loadIntervalMillis && adQueue.size() < maxQueueSize) {
            this.requestFeedAd(activity, adCodeId, screenWidth, 0, false);
        }
        return layoutRoot;
    }

    private void showNextAd(int screenWidth) {

        // Returns without touching the queue, so the entry stays queued for a later call.
        if (activity == null || layoutRoot == null) {

            return;
        }

        // A root that is GONE, for example after close, blocks rendering. The load callback still
        // clears pendingShow afterwards, so that ad waits in the queue for the next show call.
        if (!isLayoutVisible())
            return;

        AdLog.log(logTag, "showWithPercent:" + this.requestedWidth);
        FeedAdEntry adEntry = null;
        MMFeedAd nativeAd = null;
        if (adQueue.size() <= 0) {
            adEntry = bufferedAd;
            if (adEntry == null) {
                return;
            }
            AdLog.log(logTag, "show buffered ad:" + adEntry.hashCode());
            nativeAd = adEntry.ad;
        } else {
            adEntry = adQueue.get(0);
            nativeAd = adEntry.ad;
        }
        // The entry is taken off the queue but kept as bufferedAd. showCount then counts how often
        // the same ad was rendered, including re-shows from an empty queue. The ad it replaces is
        // destroyed.
        adEntry.showCount++;
        if (bufferedAd != null && bufferedAd != adEntry) {
            // The replaced ad's SDK resources are released here. Re-showing the same entry skips
            // this, because the ad is still in use.
            bufferedAd.ad.destroy();
        }
        bufferedAd = adEntry;

        if (adQueue.size() > 0) {
            adQueue.remove(0);
        }

        if (layoutRoot != null) {
            //先remove掉原来的View
            layoutRoot.removeAllViews();
            // removeAllViews has just detached the border, so the reference is cleared and
            // addBorderLightView builds a new one on the next resize.
            borderLightView = null;
            ViewGroup.LayoutParams params = layoutRoot.getLayoutParams();
            // Resets the height that the previous resize fixed to 40% of the screen, so the new
            // content is first measured at its own height.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutRoot.setLayoutParams(params);
            setVisible(true);
            AdLog.log(logTag, "nativeAd.showAd");

            // This may post to the main thread, so the ad view can be added after this method
            // returns.
            renderFeedAd(nativeAd);

            // The Handler binds to the calling thread's looper. The 50 ms delay lets the render,
            // which may itself be posted, add its view before the resize runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resizeViewWithPercent();
                }
            }, 50);

            if (adListener != null) {
                // A fixed value of -10000 is reported through onAdRevenue on every render.
                adListener.onAdRevenue(-10000);
            }
        }

        long now = System.currentTimeMillis();
        // Tops the queue up after a show when the interval has passed and the queue is below
        // maxQueueSize. pendingShow is false, so the result is only queued.
        if ((now - lastLoadTime) >= loadIntervalMillis && adQueue.size() < maxQueueSize) {
            this.requestFeedAd(activity, adCodeId, screenWidth, 0, false);
        }
    }


    /**
     * Creates the border view once per root and adds it hidden. showNextAd and showInternal
     * reset it to null, so a new root gets a new view.
     */
    @SuppressLint("ResourceType")
    private void addBorderLightView(int width, int height) {
        AdLog.log(logTag, "addFeedAdBorderLight w=" + width + ",h=" + height + ",mFeedAdBorderLight=" + borderLightView);
        if (borderLightView == null) {
            borderLightView = new GifImageView(activity);
            // Fixed view id. The border is added after the ad view, so the ad view stays child 0,
            // which is the child resize reads.
            borderLightView.setId(3);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            borderLightView.setImageResource(R.drawable.native_msg_gif_border);
            borderLightView.setScaleType(ImageView.ScaleType.FIT_XY);
            borderLightView.setVisibility(View.GONE);
            // The border starts GONE. resize shows it only when showBorder is set, and setVisible
            // shows or hides it together with the root.
            layoutRoot.addView(borderLightView, lp);
        }
    }

    /**
     * Only one load can run at a time. A call made while loading is dropped, but its pendingShow
     * is kept for the running load. The width and pendingShow are stored here because the load
     * callback reads them later. A new loader is created for every request.
     */
    private void requestFeedAd(Context context, String codeId, int width, int height, boolean pendingShow) {
        if (loading) {
            // Example: a preload started with false followed by a show call with true leaves
            // pendingShow true, so the running load's ad is rendered on arrival.
            this.pendingShow |= pendingShow;
            return;
        }
        this.requestedWidth = width;
        this.pendingShow = pendingShow;
        AdLog.log(logTag, "loadExpressDrawNativeAd=" + codeId);
        feedLoader = new MMAdFeed(context, codeId);
        // onCreate is called before loadAds uses the new loader.
        feedLoader.onCreate();
        loadAds();

    }

    /**
     * Runs the task inline on the main thread, otherwise posts it to the shared mainHandler. The
     * handler is created on first use, bound to the main looper.
     */
    public static void runOnMainThread(Runnable runnable) {
        boolean b = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (b) {
            runnable.run();
        } else {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(runnable);
        }
    }

    /**
     * Inflates the ad layout, fills the image area according to the pattern type, fills the texts
     * with defaults, registers the view with the SDK and appends it to the root. It runs on the
     * main thread because it touches views.
     */
    private void renderFeedAd(MMFeedAd mmFeedAd) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout adView = (RelativeLayout) LayoutInflater.from(FeedAdManager.this.context).inflate(R.layout.xiaomi_native_insert, null);
                GroupImageLayout imgLayout = adView.findViewById(R.id.xiaomi_insert_img);
                TextView titleTv = adView.findViewById(R.id.xiaomi_insert_title);
                TextView contentTv = adView.findViewById(R.id.xiaomi_insert_subtitle);
                ImageView iconImg = adView.findViewById(R.id.xiaomi_insert_icon);
                ImageView adLogoView = adView.findViewById(R.id.xiaomi_insert_logo);
                TextView operationTv = adView.findViewById(R.id.xiaomi_insert_action);
                FrameLayout flVideoContainer = adView.findViewById(R.id.xiaomi_video_ly);


                List<MMAdImage> list = mmFeedAd.getImageList();
                if (list != null) {
                    AdLog.log(FeedAdManager.this.logTag, "l=" + list.size());
                }
                AdLog.log(FeedAdManager.this.logTag, "getPatternType=" + mmFeedAd.getPatternType());
                // Pattern type 5 puts the SDK's video view into the frame container. Type 4 passes
                // every non-empty image URL to the group layout. Types 1 to 3 show one image and
                // fall back to the icon. Any other value leaves the image area empty.
                switch (mmFeedAd.getPatternType()) {

                    case 5:
                        flVideoContainer.setVisibility(View.VISIBLE);
                        flVideoContainer.addView(mmFeedAd.getVideoView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        break;
                    case 4:
                        if (mmFeedAd.getImageList() != null && mmFeedAd.getImageList().size() > 0) {
                            ArrayList<String> imgs = new ArrayList<>();
                            for (MMAdImage image : mmFeedAd.getImageList()) {
                                if (image != null && !TextUtils.isEmpty(image.getUrl())) {
                                    imgs.add(image.getUrl());
                                }
                            }
                            imgLayout.setData(imgs);
                        } else {
                            AdLog.log(FeedAdManager.this.logTag, "返回图片数组异常1");
                            // Returns before adding the view, so the root stays empty for this ad
                            // even though showNextAd already made it bufferedAd.
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // The first image is used only when its URL is non-empty. Otherwise the
                        // icon is shown with its own width and height.
                        if (mmFeedAd.getImageList() != null && mmFeedAd.getImageList().size() > 0 && !TextUtils.isEmpty(mmFeedAd.getImageList().get(0).getUrl())) {
                            MMAdImage image = mmFeedAd.getImageList().get(0);
                            imgLayout.showSingleImage(image.getUrl(), image.getWidth(), image.getHeight());
                        } else if (!TextUtils.isEmpty(mmFeedAd.getIcon().getUrl())) {
                            imgLayout.showSingleImage(mmFeedAd.getIcon().getUrl(), mmFeedAd.getIcon().getWidth(), mmFeedAd.getIcon().getHeight());
                        } else {
                            AdLog.log(FeedAdManager.this.logTag, "返回图片数组异常");
                        }
                        break;
                    default:
                        break;
                }
                //set button text
                operationTv.setText(TextUtils.isEmpty(mmFeedAd.getCTAText()) ? "查看更多" : mmFeedAd.getCTAText());
                //set title
                titleTv.setText(TextUtils.isEmpty(mmFeedAd.getTitle()) ? "这是一条广告" : mmFeedAd.getTitle());
                //set description
                contentTv.setText(!TextUtils.isEmpty(mmFeedAd.getDescription()) ? mmFeedAd.getDescription() : "这是一条广告");
                //set icon
                iconImg.setBackgroundColor(Color.WHITE);
                //加载Logo
                if (mmFeedAd.getAdLogo() != null) {
                    adLogoView.setImageBitmap(mmFeedAd.getAdLogo());
                }
                // Glide loads the icon asynchronously into iconImg, with its lifetime tied to the
                // stored context.
                Glide.with(context).load(mmFeedAd.getIcon().getUrl()).into(iconImg);
                ArrayList<View> container = new ArrayList<View>();
                ArrayList<View> operation = new ArrayList<View>();
                container.add(adView);
                operation.add(operationTv);
                // adView is passed as both the root and the clickable container, and operationTv
                // is the call-to-action view. Click, error and impression callbacks go to
                // adListener as onAdRequest, onAdWarning with the error text, and onAdRevenue(0).
                mmFeedAd.registerView(context, adView, adView, container, operation, null, new MMFeedAd.FeedAdInteractionListener() {
                    @Override
                    public void onAdClicked(MMFeedAd mmFeedAd) {
                        AdLog.log(FeedAdManager.this.logTag, "onAdClicked");
                        if (adListener != null) {
                            adListener.onAdRequest();
                        }
                    }

                    @Override
                    public void onAdError(MMFeedAd mmFeedAd, MMAdError mmAdError) {
                        AdLog.log(FeedAdManager.this.logTag, "onAdError");
                        if (adListener != null) {
                            adListener.onAdWarning(mmAdError.toString());
                        }
                    }

                    @Override
                    public void onAdShown(MMFeedAd mmFeedAd) {
                        AdLog.log(FeedAdManager.this.logTag, "onAdImpressed");
                        if (adListener != null) {
                            adListener.onAdRevenue(0);
                        }
                    }
                }, new MMFeedAd.FeedAdVideoListener() {
                    @Override
                    public void onProgressUpdate(long current, long duration) {
                        AdLog.log(FeedAdManager.this.logTag, "onProgressUpdate");
                    }

                    @Override
                    public void onVideoCompleted() {
                        AdLog.log(FeedAdManager.this.logTag, "onVideoCompleted");
                    }

                    @Override
                    public void onVideoError(MMAdError mmAdError) {
                        AdLog.log(FeedAdManager.this.logTag, "onVideoError=" + mmAdError.toString());
                    }

                    @Override
                    public void onVideoLoaded(int duration) {
                        AdLog.log(FeedAdManager.this.logTag, "onVideoLoaded");
                    }

                    @Override
                    public void onVideoPause() {
                        AdLog.log(FeedAdManager.this.logTag, "onVideoPause");
                    }

                    @Override
                    public void onVideoResume() {
                        AdLog.log(FeedAdManager.this.logTag, "onVideoResume");
                    }

                    @Override
                    public void onVideoStart() {
                        AdLog.log(FeedAdManager.this.logTag, "onVideoStart");

                    }
                });
                // Appended last, after removeAllViews in showNextAd, so it becomes child 0 of the
                // root.
                layoutRoot.addView(adView);
            }

        });
    }

    /**
     * Preloads one ad without showing it, since pendingShow is false. The activity field is not
     * set here, so loadAds takes its activity from ActivityProvider when no earlier show has set
     * one.
     */
    public void loadAd(Context context, String codeId, int widthPx, int heightPx) {
        if (context == null)
            return;
        this.context = context;
        adCodeId = codeId;
        // The width comes from the context's display metrics, so it need not be an Activity.
        int screenWidth = ScreenUtils.getScreenWidth(context);
        AdLog.log(logTag, "loadAd: screenWidth:" + screenWidth);
        this.requestFeedAd(context, codeId, screenWidth, 0, false);
    }

    /**
     * Records the sizing mode, whether a container is used, and the slot, then delegates to
     * showInternal and returns its root.
     */
    public View showAdWithPercent(Activity activity, SizeType sizeType, String slotName, String adCodeId, ViewGroup expressContainer, int widthPercent, int topPercent, boolean showBorder, AdEventListener adListener) {

        AdLog.log("showAdWithPercent");
        if (expressContainer != null) {
            hasContainer = true;
            AdLog.log(logTag, "expressContainer w:" + expressContainer.getMeasuredWidth() + "  h:" + expressContainer.getMeasuredHeight() + "  x:" + expressContainer.getX() + "  Y:" + expressContainer.getY());
        } else {
            hasContainer = false;
        }
        this.sizeType = sizeType;
        this.slotName = slotName;
        switch (sizeType) {
            case Percent:
                // Percent mode turns whole percentages into fractions. Example: 90 and 20 become
                // 0.9 and 0.2, and resize later sets Y to 0.2 × 2340 = 468 px on a 2340 px high
                // screen.
                this.widthScale = widthPercent * 0.01f;
                this.topPercent = topPercent * 0.01f;
                break;
            case Pixel:
            default:
                // Pixel mode treats widthPercent as pixels. Adding 0f forces float division, so
                // 540 on 1080 gives 0.5 instead of 0.
                this.widthScale = widthPercent / (ScreenUtils.getScreenWidth(activity) + 0f);
                break;
        }

        return showInternal(adCodeId, activity, expressContainer, widthPercent, showBorder, adListener);
    }


    @SuppressLint("ResourceType")
    public void createLayoutRoot(Activity activity) {
        AdLog.log(logTag, "CreateRelativeLayout activity.hashCode:" + activity.hashCode());
        boolean addLayout = false;
        if (layoutRoot == null) {
            AdLog.log(logTag, "mLayoutRoot new");
            layoutRoot = new RelativeLayout(activity);
            addLayout = true;
            // Fully transparent background, so only the ad content is seen over the activity.
            layoutRoot.setBackgroundColor(Color.parseColor("#00000000"));
        }
        if (addLayout) {
            // The overlay is added on top of the activity's content with WRAP_CONTENT size. resize
            // later sets its real width and height.
            activity.addContentView(layoutRoot, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        layoutRoot.setVisibility(View.VISIBLE);

    }

    /**
     * Pairs a loaded ad with its load time, used for expiry, and a render count.
     */
    public class FeedAdEntry {
        public FeedAdEntry(MMFeedAd ad) {
            this.ad = ad;
            view = null;
            createTime = System.currentTimeMillis();
            showCount = 0;
        }

        public MMFeedAd ad;
        public long createTime;
        public long showCount;
        public View view;
    }

    /**
     * Asks the loader for one ad. The activity is the last one shown, or ActivityProvider's when
     * none has been shown.
     */
    private void loadAds() {
        MMAdConfig adConfig = new MMAdConfig();
        // 240 × 240 is the image size requested from the SDK.
        adConfig.imageWidth = 240; // 此处为期望View的约束 注意等比缩放
        adConfig.imageHeight = 240; // 此处为期望View的约束 注意等比缩放
        adConfig.adCount = 1; // 拉去广告条数
        adConfig.setFeedActivity((activity != null) ? activity : (ActivityProvider.getActivity()));
        feedLoader.load(adConfig, new MMAdFeed.FeedAdListener() {
            @Override
            public void onFeedAdLoaded(List<MMFeedAd> list) {
                // Only the first ad of the list is used. A null or empty list clears loading and
                // reports through onAdShown without queueing anything.
                if (list != null && list.size() > 0 && list.get(0) != null) {

                    loading = false;
                    AdLog.log(logTag, "onFeedAdLoaded");

                    FeedAdEntry adEntry = new FeedAdEntry(list.get(0));
                    adQueue.add(adEntry);

                    if (adListener != null) {
                        // A successful load is reported through onAdTimeout before any render
                        // happens.
                        adListener.onAdTimeout();
                    }
                    if (pendingShow) {
                        // showNextAd runs before pendingShow is cleared. It can still return
                        // early, for example when the root is hidden, and the ad then stays
                        // queued.
                        showNextAd(requestedWidth);
                        pendingShow = false;
                    }
                } else {
                    loading = false;
                    if (adListener != null) {
                        adListener.onAdShown();
                    }
                }
            }

            @Override
            public void onFeedAdLoadError(MMAdError mmAdError) {
                AdLog.log(logTag, "onFeedAdLoadError=" + mmAdError.toString());
                // A failed load cancels the pending show. The next showInternal or showNextAd
                // starts a new request.
                loading = false;
                pendingShow = false;

                if (adListener != null) {
                    adListener.onAdError(mmAdError.toString());
                }
            }
        });
        // These fields are set after load() is called. The loader is expected to call back later,
        // after they are set.
        lastLoadTime = System.currentTimeMillis();
        loading = true;
    }

    // Queues a locally built feed ad with fixed content instead of loading one.
    private void addPlaceholderFeedAd() {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageWidth = 240;
        adConfig.imageHeight = 240;
        adConfig.adCount = 1;
        adConfig.setFeedActivity((activity != null) ? activity : (ActivityProvider.getActivity()));
        // Anonymous MMFeedAd with a fixed image list, title and description and pattern type 1, so
        // renderFeedAd takes the single-image branch. destroy does nothing, so replacing it frees
        // nothing.
        MMFeedAd placeholderAd = new MMFeedAd(context, new AdInternalConfig(adConfig)) {
            @Override
            public List<MMAdImage> getImageList() {
                MMAdImage image = new MMAdImage("http://cdn.cnbj1.fds.api.mi-img.com/phonevideo/12.17-1.png");
                List<MMAdImage> images = new ArrayList<>();
                images.add(image);
                return images;
            }

            @Override
            public void destroy() {
            }

            @Override
            public Bitmap getAdLogo() {
                return null;
            }

            @Override
            public String getAppName() {
                return null;
            }

            @Override
            public String getAppVersion() {
                return null;
            }

            @Override
            public String getBrand() {
                return null;
            }

            @Override
            public String getCTAText() {
                return null;
            }

            @Override
            public String getDescription() {
                return "快来百度搜一搜，这里有一份超详细攻略请查收！";
            }

            @Override
            public String getDeveloperName() {
                return null;
            }

            @Override
            public String getDspName() {
                return null;
            }

            @Override
            public MMAdImage getIcon() {
                return null;
            }

            @Override
            public int getInteractionType() {
                return 0;
            }

            @Override
            public String getIntroductionUrl() {
                return null;
            }

            @Override
            public String getPackageName() {
                return null;
            }

            @Override
            public int getPatternType() {
                return 1;
            }

            @Override
            public String getPermissionUrl() {
                return null;
            }

            @Override
            public String getPrivacyUrl() {
                return null;
            }

            @Override
            public String getTitle() {
                return "快来百度搜一搜，这里有一份超详细攻略请查收！";
            }

            @Override
            public String getVideoCoverImage() {
                return null;
            }

            @Override
            public long getVideoDuration() {
                return 0L;
            }

            @Override
            public View getVideoView(Context context) {
                return null;
            }

            @Override
            public void resume() {
            }
        };
        // Queues the entry and handles pendingShow the same way a successful SDK load does.
        FeedAdEntry adEntry = new FeedAdEntry(placeholderAd);
        adQueue.add(adEntry);
        if (adListener != null) {
            adListener.onAdTimeout();
        }
        if (pendingShow) {
            showNextAd(requestedWidth);
            pendingShow = false;
        }
    }

    /**
     * Brings the root to the front, places the overlay at topPercent of the screen height, and
     * then, on the next layout pass, sets the root to full screen width and 40% of the screen
     * height.
     */
    private void resizeViewWithPercent() {
        AdLog.log(logTag, "ResizeViewWithPercent");
        setVisible(true);
        AdLog.log(logTag, "mLayoutRoot.parent1=" + layoutRoot.getParent());
        int screenHeight = this.activity.getResources().getDisplayMetrics().heightPixels;
        layoutRoot.bringToFront();

        if (!hasContainer) {
            // Only an overlay is moved. A supplied container keeps the position its own parent
            // gives it.
            layoutRoot.setY((screenHeight * topPercent));
        }


        AdLog.log(logTag, "mLayoutRoot.parent2=" + layoutRoot.getParent());

        AdLog.log(logTag, "mLayoutRoot1 x=" + layoutRoot.getX() + " y=" + layoutRoot.getY());
        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                int height = layoutRoot.getHeight();
                int width = layoutRoot.getWidth();
                AdLog.log(logTag, "mLayoutRoot width:" + width + "/height:" + height);

                int screenWidth = ScreenUtils.getScreenWidth(activity);
                if (layoutRoot.getChildCount() > 0) {
                    View mediaView = layoutRoot.getChildAt(0);
                    AdLog.log(logTag, "mediaView width:" + mediaView.getWidth() + "/height:" + mediaView.getHeight());
                    if (mediaView.getHeight() > 5) {

                        int mediaViewHeight = (int) ((screenHeight) * 0.8f);
                    }

                }


                ViewGroup.LayoutParams layoutParams = layoutRoot.getLayoutParams();
                if (hasContainer) {
                    // With a container, the scale follows the laid-out width. Example: 720 px wide
                    // on a 1080 px screen gives about 0.667.
                    widthScale = width / (float) screenWidth;
                    AdLog.log(logTag, "container percent=" + width + "/" + screenWidth + "=" + widthScale);
                }

                AdLog.log(logTag, "mActivity width:" + ScreenUtils.getScreenWidth(activity) + "/height:" + ScreenUtils.getScreenHeight(activity));
                layoutParams.width = screenWidth;
                // Example: on a 1080 × 2340 screen the root becomes 1080 × 936, since 2340 × 40 /
                // 100 = 936 in integer arithmetic.
                layoutParams.height = ScreenUtils.getScreenHeight(activity) * 40 / 100;
                layoutRoot.setLayoutParams(layoutParams);
                // The border is added at the same size as the root and shown only when showBorder
                // is set.
                if (showBorder) {
                    // The border takes the same size as the root and is created only if the last
                    // render cleared it.
                    addBorderLightView(layoutParams.width, layoutParams.height);
                    borderLightView.setVisibility(View.VISIBLE);
                }
                AdLog.log(logTag, "845 mLayoutRoot x=" + layoutRoot.getX() + " y=" + layoutRoot.getY());
                // Removing the listener makes it run once. Otherwise every layout pass would set
                // the layout params again and request another layout.
                layoutRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Empties and hides the root and reports through onAdImpression. The queue and bufferedAd are
     * kept, so a later show can still render them.
     */
    public void close(String closeReason) {
        this.closeReason = closeReason;
        if (layoutRoot != null) {
            layoutRoot.removeAllViews();
        }
        setVisible(false);
        if (adListener != null) {
            adListener.onAdImpression();
        }

        this.dismissed = true;
    }

    /**
     * The border view follows the root, so it is never left visible over a hidden root.
     */
    public void setVisible(boolean visible) {
        if (layoutRoot == null) {
            return;
        }

        if (visible) {
            layoutRoot.setVisibility(View.VISIBLE);
            if (borderLightView != null) {
                borderLightView.setVisibility(View.VISIBLE);
            }
        } else {
            layoutRoot.setVisibility(View.GONE);
            if (borderLightView != null) {
                borderLightView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always returns 0, whatever state the manager is in.
     */
    public int getAdType() {
        return 0;
    }

    /**
     * Treats INVISIBLE the same as GONE. Only a VISIBLE root allows showNextAd to render.
     */
    private boolean isLayoutVisible() {
        if (layoutRoot == null) {
            return false;
        }
        int visibility = layoutRoot.getVisibility();
        return (visibility == View.VISIBLE);
    }

}

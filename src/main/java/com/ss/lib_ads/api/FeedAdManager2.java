/*
 * Loads template ads through the mediation SDK, keeps them in a small cache, and shows them one at
 * a time inside a RelativeLayout root. The root is either a container the caller supplies or a
 * view added over the activity's content. showExpressAd sets the scaling mode and hands off to
 * attachAd, which binds the activity and root, then shows a cached ad or starts a load that shows
 * on arrival. loadTemplate allows one request in flight, and its listener appends each result to
 * adCache. showNextAd takes the head of the cache, keeps it as bufferedAd for re-showing, and
 * schedules resizeViewWithPercent to fit and scale the root once layout is done.
 */
package com.ss.lib_ads.api;

import ads.manager.AdEventListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ss.lib_ads.R;
import com.ss.lib_ads.enums.SizeType;
import com.ss.lib_ads.receiver.LockScreenReceiver;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.ScreenUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

final class FeedAdManager2 {

    private Activity activity;
    private Context context;
    private AdEventListener callback;
    private String codeId;
    private String slotName;
    private long startTime;
    private int adWidth;

    private ViewGroup layoutRoot;
    private GifImageView borderView;

    private long lastLoadTime;
    private long retryTime;
    private long lastRefreshTime;
    /**
     * Milliseconds between load attempts in the auto flush task, so 10000 allows at most one
     * attempt every 10 s.
     */
    private long refreshInterval = 10000;
    private long lastAdTime;
    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private final long cacheTimeout = 30 * 60 * 1000;
    private int retryCount;

    /**
     * Whether the load in flight should show its ad as soon as it arrives; loadTemplate sets it,
     * and it is cleared after that show or on a load error.
     */
    private boolean showOnLoad;
    private boolean templateLoading;
    private boolean borderEnabled;
    /**
     * Set by stopWithReason and cleared again by attachAd.
     */
    private boolean stopped;
    private String stopReason;

    public boolean autoFlushEnabled = false;

    private final long loadIntervalMillis = 5000;
    /**
     * The ad most recently handed to the screen. attachAd and showNextAd show it again when the
     * cache is empty, and its useCount grows with each show.
     */
    private CachedAd bufferedAd;

    private Runnable autoFlushTask;
    private Handler handler = new Handler();
    private MMAdTemplate templateLoader = null;

    /**
     * Wraps a loaded template ad with the time it was cached and how often it has been shown;
     * adView starts as null.
     */
    public class CachedAd {
        public MMTemplateAd ad;
        public long cacheTime;
        public long useCount;
        public View adView;

        public CachedAd(MMTemplateAd nativeAd) {
            ad = nativeAd;
            adView = null;
            cacheTime = System.currentTimeMillis();
            useCount = 0;
        }
    }

    /**
     * First in, first out: loads append at the end and showNextAd takes index 0.
     */
    private List<CachedAd> adCache = new ArrayList<CachedAd>();
    /**
     * Limit that attachAd, showNextAd and the auto flush task check before requesting another ad.
     */
    private int maxCacheSize = 2;
    public Map<Object, Object> adConfigs = new HashMap<Object, Object>();

    private SizeType sizeType = SizeType.Pixel;
    /**
     * Factor applied to the root in resizeViewWithPercent when it is below 1. showExpressAd sets
     * it, and in express mode it is recomputed from the laid-out width.
     */
    private float scale = 0f;
    /**
     * Fraction of the screen height used as the root's Y position when not in express mode.
     */
    private float yPercent = 0f;
    /**
     * True when the caller supplied a container. The root is then that container: it is not moved
     * vertically, and it is shifted left so its scaled content starts at the left edge.
     */
    private boolean expressMode;

    public FeedAdManager2() {
        // Never posted, so it does not run. If posted, it would top up the ad cache every refresh
        // interval and stop once the cache is full and the ad is not on screen.
        autoFlushTask = new Runnable() {
            @Override
            public void run() {
                AdLog.d("Auto flush run mNativeAdList.size=" + adCache.size() + " isShow:" + isContainerVisible() + "  isScreenOn:" + LockScreenReceiver.isScreenOn());
                long time = System.currentTimeMillis();
                // The first run records when auto flushing began.
                if (startTime == 0)
                    startTime = time;

                boolean isShow = isContainerVisible();

                if (isShow)
                    LockScreenReceiver.isScreenOn();

                // The task polls every second, but only one load attempt is made per
                // refreshInterval.
                if (time > lastRefreshTime + refreshInterval) {
                    lastRefreshTime = time;
                    if (adCache.size() < maxCacheSize) {
                        int screenWidth = ScreenUtils.getScreenWidth(activity);
                        loadTemplate(context, codeId, screenWidth, 0, false);
                        AdLog.d("Auto load");
                    } else {
                        // With a full cache, polling continues only while the screen is on and the
                        // ad is visible. Otherwise the task unschedules itself and exits.
                        if (LockScreenReceiver.isScreenOn() && isContainerVisible()) {
                        } else {
                            AdLog.d("removeCallbacks");
                            handler.removeCallbacks(this);
                            return;
                        }
                    }
                }
                handler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * Binds the activity, listener and root, then shows a cached ad or requests one. Any views the
     * container already holds are removed first. Returns the root that holds the ad.
     */
    private View attachAd(String codeId, final Activity activity, final ViewGroup container, int percent, boolean showBorder, AdEventListener callback) {
        if (container != null) {
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
        }

        this.callback = null;
        this.callback = callback;
        this.codeId = codeId;
        this.stopped = false;

        // The layout root belongs to the previous activity unless the same activity is used again
        boolean sameActivity = false;
        int activityHash = activity.hashCode();
        int previousActivityHash = 0;
        if (this.activity != null) {
            previousActivityHash = this.activity.hashCode();
            if (activityHash != previousActivityHash) {
                layoutRoot = null;
                borderView = null;
            } else
                sameActivity = true;
        } else {
            layoutRoot = null;
            borderView = null;
        }

        AdLog.d("hash1:" + activityHash + " hash2:" + previousActivityHash);

        // Assigned only after the comparison above, because that comparison needs the previous
        // activity.
        this.activity = activity;
        this.context = activity;
        this.borderEnabled = showBorder;

        // A supplied container becomes the root. Since it is not null, createLayoutRoot only makes
        // it visible and does not add it to the content view.
        if (container != null) {
            layoutRoot = container;
            createLayoutRoot(activity);
        } else {
            // Without a container, reuse the root only for the same activity that still has one,
            // and show it again.
            if (false == sameActivity || layoutRoot == null) {
                layoutRoot = null;
                createLayoutRoot(activity);
            } else {
                setContainerVisible(true);
            }
        }

        int screenWidth = ScreenUtils.getScreenWidth(this.activity);
        AdLog.d("screenWidth:" + screenWidth);

        // With an empty cache, the last ad is shown again at once if there is one, and then a new
        // ad is requested with show set to true so it appears on arrival.
        if (adCache.size() == 0) {
            if (bufferedAd != null) {
                showNextAd(adWidth);
            }
            loadTemplate(activity, codeId, screenWidth, 0, true);
        } else {
            // If showNextAd already started a top-up, the check below either fails because
            // lastLoadTime was just updated or is refused by the in-flight guard in loadTemplate.
            showNextAd(adWidth);
            setContainerVisible(true);

            if ((System.currentTimeMillis() - lastLoadTime) >= loadIntervalMillis && adCache.size() < maxCacheSize) {
                loadTemplate(activity, codeId, screenWidth, 0, false);
            }
        }
        return layoutRoot;
    }

    /**
     * Creates a transparent RelativeLayout and adds it over the activity content only when no root
     * is set; an existing root is just made visible.
     */
    @SuppressLint("ResourceType")
    public void createLayoutRoot(Activity activity) {
        AdLog.d("CreateRelativeLayout activity.hashCode:" + activity.hashCode());
        boolean needAdd = false;
        if (layoutRoot == null) {
            layoutRoot = new RelativeLayout(activity);
            layoutRoot.setBackgroundColor(Color.parseColor("#00000000"));
            needAdd = true;
        }
        if (needAdd) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            activity.addContentView(layoutRoot, params);
        }
        layoutRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the size mode and scale, then attaches the ad. In Percent mode, percent and yPercent
     * are whole percentages: percent 80 gives scale 0.8, and yPercent 25 places the root a quarter
     * of the way down the screen. In any other mode, percent is a pixel width: 540 on a 1080-pixel
     * screen gives scale 0.5.
     */
    public View showExpressAd(Activity activity, SizeType type, String slotName, String codeId, ViewGroup expressContainer,
                              int percent, int yPercent, boolean showBorder, AdEventListener callback) {
        if (expressContainer == null)
            expressMode = false;
        else {
            expressMode = true;

            AdLog.d("expressContainer w:" + expressContainer.getMeasuredWidth() +
                    "  h:" + expressContainer.getMeasuredHeight() +
                    "  x:" + expressContainer.getX() +
                    "  Y:" + expressContainer.getY());
        }

        this.sizeType = type;
        this.slotName = slotName;

        switch (type) {
            case Percent:
                scale = (float) percent * 0.01f;
                this.yPercent = (float) yPercent * 0.01f;
                break;
            default:
                scale = (float) percent / ((float) ScreenUtils.getScreenWidth(activity));
                break;
        }
        return attachAd(codeId, activity, expressContainer, percent, showBorder, callback);
    }


    /**
     * Preloads an ad into the cache without showing it, and does nothing for a null context. It
     * does not check the cache size or the load interval, so each call can request another ad
     * unless a load is already in flight.
     */
    public void loadAd(Context context, String codeId, int percent, int type) {
        if (context == null)
            return;

        this.context = context;
        this.codeId = codeId;
        int screenWidth = ScreenUtils.getScreenWidth(context);
        AdLog.d("loadAd: screenWidth:" + screenWidth);

        loadTemplate(context, codeId, screenWidth, 0, false);
    }

    /**
     * Shows the head of the cache, or the buffered ad when the cache is empty. Does nothing when
     * there is no activity or root, when the root is hidden, or when there is nothing to show.
     * width is only passed on to the top-up request.
     */
    private void showNextAd(int width) {
        if (activity == null || layoutRoot == null) {
            return;
        }

        if (!isContainerVisible()) {
            return;
        }

        AdLog.d("showWithPercent:" + adWidth);

        CachedAd wrapAd = null;
        if (adCache.size() <= 0) {
            if (bufferedAd == null) {
                return;
            } else {
                AdLog.d("show buffered ad:" + bufferedAd.hashCode());
                wrapAd = bufferedAd;
            }
        } else {
            wrapAd = adCache.get(0);
            adConfigs.remove(wrapAd);
        }

        MMTemplateAd ad = wrapAd.ad;

        // The shown wrapper becomes bufferedAd, so the same ad can be shown again later.
        ++wrapAd.useCount;
        bufferedAd = wrapAd;

        // Only a cache entry is removed; a re-shown buffered ad is not in the list.
        if (adCache.size() > 0)
            adCache.remove(0);

        if (layoutRoot != null) {
            layoutRoot.removeAllViews();
            borderView = null;
            ViewGroup.LayoutParams params = layoutRoot.getLayoutParams();
            // The root shrinks to the new ad before the resize sets a fixed height.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutRoot.setLayoutParams(params);
            setContainerVisible(true);
            AdLog.d("nativeAd.showAd");
            // Template ad events go to interactionListener, which relays them to callback.
            ad.showAd(interactionListener);

            // Give the template a moment to lay out before resizing
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resizeViewWithPercent();
                }
            }, 50);


            if (callback != null) {
                callback.onAdRevenue(-10000);
            }
        }

        // Top up the cache only if at least loadIntervalMillis (5 s) has passed since the last request
        // and there is room. This spaces out requests even when shows come quickly.
        if ((System.currentTimeMillis() - lastLoadTime) >= loadIntervalMillis && adCache.size() < maxCacheSize) {
            loadTemplate(activity, codeId, width, 0, false);
        }
    }

    /**
     * A new loader is created and initialised for each request, replacing the previous one. width
     * is kept in adWidth for the show that follows the load.
     */
    private void loadTemplate(Context context, String codeId, int width, int type, boolean show) {
        // Only one template load may be in flight. The flag is set after the request is issued and
        // is cleared by either listener callback. A show asked for meanwhile is kept for that load.
        if (templateLoading) {
            showOnLoad |= show;
            return;
        }

        adWidth = width;
        showOnLoad = show;

        templateLoader = new MMAdTemplate(context, codeId);
        templateLoader.onCreate();

        loadTemplateAd();
    }

    /**
     * Builds the request config with a 1080 by 1920 image size and the current root as the
     * template container, then issues the load. Results arrive through the listener.
     */
    private void loadTemplateAd() {
        MMAdConfig config = new MMAdConfig();
        config.imageHeight = 1920;
        config.imageWidth = 1080;

        config.setTemplateContainer(layoutRoot);
        templateLoader.load(config, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                // A null or empty result ends the load without caching anything.
                if (null == list || list.size() <= 0 || null == list.get(0)) {
                    templateLoading = false;
                    if (null != callback) {
                        callback.onAdShown();
                    }
                    return;
                }

                templateLoading = false;
                AdLog.d("onTemplateAdLoaded");

                CachedAd wrapAd = new CachedAd(list.get(0));
                adCache.add(wrapAd);
                // The config is stored under the wrapper object itself, so lookups need the same
                // CachedAd instance. It is removed when the ad leaves the cache to be shown.
                adConfigs.put(wrapAd, config);

                if (null != callback) {
                    callback.onAdTimeout();
                }

                // A pending show is served at once. showNextAd takes the cache head, which is this
                // ad unless an older one is still cached.
                if (showOnLoad) {
                    showNextAd(adWidth);
                    showOnLoad = false;
                }
            }

            @Override
            public void onTemplateAdLoadError(MMAdError error) {
                AdLog.d("onTemplateAdLoadError=" + error.toString());

                // Clearing both flags lets the next loadTemplate start fresh and drops any pending
                // show.
                templateLoading = false;
                showOnLoad = false;

                if (null != callback) {
                    callback.onAdError(error.toString());
                }
            }
        });

        // Recording the request time here is what the loadIntervalMillis checks compare against.
        lastLoadTime = System.currentTimeMillis();
        templateLoading = true;
    }

    /**
     * Shows or hides the root and the border together. GONE also takes them out of layout. Has no
     * effect without a root.
     */
    public void setContainerVisible(boolean isShow) {
        if (layoutRoot == null)
            return;

        if (isShow) {
            layoutRoot.setVisibility(View.VISIBLE);
            if (borderView != null)
                borderView.setVisibility(View.VISIBLE);
        } else {
            layoutRoot.setVisibility(View.GONE);
            if (borderView != null)
                borderView.setVisibility(View.GONE);
        }
    }

    /**
     * showNextAd relies on this check so that it never shows an ad into a hidden root.
     */
    private boolean isContainerVisible() {
        if (null == layoutRoot)
            return false;

        return (layoutRoot.getVisibility() == View.VISIBLE);
    }

    /**
     * Clears the ad views, hides the root and marks the manager stopped. The cache and bufferedAd
     * are kept, so a later attachAd can show them again.
     */
    public void stopWithReason(String reason) {
        stopReason = reason;

        if (layoutRoot != null)
            layoutRoot.removeAllViews();

        setContainerVisible(false);

        if (callback != null)
            callback.onAdImpression();

        stopped = true;
    }

    /**
     * Relays each template ad event to callback if one is set. The field is read when the event
     * fires, so once attachAd replaces the listener, events go to the new one.
     */
    public MMTemplateAd.TemplateAdInteractionListener interactionListener = new MMTemplateAd.TemplateAdInteractionListener() {
        @Override
        public void onAdShow() {
            AdLog.d("onAdShow");
            if (null != callback) {
                callback.onAdRevenue(0);
            }
        }

        @Override
        public void onAdDismissed() {
            AdLog.d("nativeAd.showAd");
            if (null != callback) {
                callback.onAdImpression();
            }
        }

        @Override
        public void onAdLoaded() {
            AdLog.d("onAdLoaded");
            if (null != callback) {
                callback.onAdLoaded();
            }
        }

        @Override
        public void onAdClicked() {
            AdLog.d("onAdClicked");
            if (null != callback) {
                callback.onAdRequest();
            }
        }

        @Override
        public void onError(MMAdError error) {
            AdLog.d("onError=" + error.toString());
            if (null != callback) {
                callback.onAdWarning(error.toString());
            }
        }

        @Override
        public void onAdRenderFailed() {
            AdLog.d("onAdRenderFailed");
            if (null != callback) {
                callback.onAdLoaded();
            }
        }
    };

    @SuppressLint("ResourceType")
    private void createBorderView(int width, int height) {
        // Built once per root. attachAd and showNextAd reset borderView to null so it is
        // recreated for a new root.
        if (borderView == null) {
            borderView = new GifImageView(activity);
            borderView.setId(3);
            // Sized to the root's new width and height and added hidden; resizeViewWithPercent
            // makes it visible.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            borderView.setImageResource(R.drawable.native_msg_gif_border);
            borderView.setScaleType(ImageView.ScaleType.FIT_XY);
            borderView.setVisibility(View.GONE);
            layoutRoot.addView(borderView, params);
        }
    }

    /**
     * Brings the root in front of its siblings and places it vertically. It then waits for the
     * next global layout to size the root to the screen width and the ad's height and to apply the
     * scale.
     */
    private void resizeViewWithPercent() {
        AdLog.d("ResizeViewWithPercent");

        setContainerVisible(true);

        Resources resources = activity.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenHeight = dm.heightPixels;

        layoutRoot.bringToFront();
        // With a caller's container, placement is left to that container's layout. Otherwise,
        // yPercent 0.25 on a 1920-pixel-high screen sets Y to 480.
        if (!expressMode)
            layoutRoot.setY(screenHeight * yPercent);

        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = layoutRoot.getHeight();
                int width = layoutRoot.getWidth();

                AdLog.d("mLayoutRoot width:" + width + "/height:" + height);
                int screenWidth = ScreenUtils.getScreenWidth(activity);

                // When the root has no children, its own laid-out height is kept.
                if (layoutRoot.getChildCount() > 0) {
                    View mediaView = layoutRoot.getChildAt(0);
                    AdLog.d("mediaView width:" + mediaView.getWidth() + "/height:" + mediaView.getHeight());

                    // Fall back to a 0.7 aspect ratio when the measured height is implausible
                    height = mediaView.getHeight();
                    if (height <= 5 || height >= (int) (0.8f * screenHeight)) {
                        // For example, a 1080-wide root whose child reports a height of 3 gets
                        // height 756.
                        height = (int) (width * 0.7f);
                    }

                    AdLog.d("------------------------------------------------------------------------------------------");
                    logViewTree(layoutRoot);
                    AdLog.d("------------------------------------------------------------------------------------------");
                }

                ViewGroup.LayoutParams params = layoutRoot.getLayoutParams();

                // In express mode the scale follows how wide the container laid out: 540 of 1080
                // pixels gives 0.5.
                if (expressMode) {
                    scale = (float) width / (float) screenWidth;
                    AdLog.d("container percent=" + width + "/" + screenWidth + "=" + scale);
                }

                // The root is always laid out at full screen width and then scaled down, instead
                // of being laid out at the target width.
                params.width = screenWidth;
                params.height = height;

                layoutRoot.setLayoutParams(params);

                if (borderEnabled) {
                    createBorderView(params.width, params.height);
                    borderView.setVisibility(View.VISIBLE);
                }
                // A scale of 1 or more leaves the root unscaled.
                if (scale < 1f) {
                    layoutRoot.setScaleX(scale);
                    layoutRoot.setScaleY(scale);

                    if (expressMode) {
                        // Scaling happens about the view's centre, so on a 1080-pixel screen at
                        // 0.5, diffWidth is 540 and X becomes -270. The scaled content then starts
                        // at 0.
                        float diffWidth = (float) screenWidth * (1f - scale);
                        layoutRoot.setX(-diffWidth / 2f);
                    }
                }
                AdLog.d("mLayoutRoot x=" + layoutRoot.getX() + " y=" + layoutRoot.getY());

                // Removing the listener makes this sizing run once per call.
                layoutRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Logs under the tag FeedAd. For a group, each line describes v itself, once per child,
     * written after recursing into any child that is a group. A plain view logs a single line
     * marked root.
     */
    private void logViewTree(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (((ViewGroup) v).getChildAt(i) instanceof ViewGroup) {
                    logViewTree(((ViewGroup) v).getChildAt(i));
                    Log.i("FeedAd", v.getId() + "[" + v.toString() + "]" + " x=" + v.getX() + " y=" + v.getY() + " w=" + v.getWidth() + " h=" + v.getHeight());
                } else {
                    Log.i("FeedAd", v.getId() + "[" + v.toString() + "]" + " x=" + v.getX() + " y=" + v.getY() + " w=" + v.getWidth() + " h=" + v.getHeight());
                }
            }
        } else {
            Log.i("FeedAd", v.getId() + " root x=" + v.getX() + " y=" + v.getY() + " w=" + v.getWidth() + " h=" + v.getHeight());
        }
    }


    /**
     * Returns the constant 0 whatever has been loaded.
     */
    public int getAdType() {
        return 0;
    }
}

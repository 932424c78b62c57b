/*
 * Shows a single banner ad from the Xiaomi mediation SDK inside a view container and reports its
 * lifecycle to an AdProgressListener. showAd stores the placement fractions and picks a container:
 * the caller's, a new one added to the activity's content, or one kept from an earlier call for
 * the same activity. resizeView positions only a container created here, and loadAd then requests
 * a banner into a fresh child frame. When the banner loads, showBanner displays the first ad and
 * forwards click, show, dismiss and render failure. closeAd detaches and drops the container, and
 * setAdHidden or setContainerVisible only toggle the visibility of whatever container is current.
 */
package com.ss.lib_ads.api;

import ads.manager.AdProgressListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.AdViewUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;

import java.util.List;

public class BannerAdController {
    private String adId;
    private String slotName;
    private String closeReason;
    private AdProgressListener callback;
    private String logTag = "BannerAd";
    private ViewGroup expressContainer;
    /**
     * topPercent -1 docks the container at the bottom and 0 at the top; any other value is a
     * fraction of screen height used as its Y offset. widthPercent is a fraction of screen width,
     * so 1 means full width.
     */
    private float topPercent = -1, widthPercent = 1;
    private MMAdBanner bannerLoader;
    private MMBannerAd bannerAd;
    private Activity activity;

    /**
     * Needs activity, expressContainer and bannerLoader, which showAd sets before calling; the
     * request is asynchronous and its result arrives in the listener below.
     */
    private void loadAd(){
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        AdLog.d(logTag, "loadad w="+w);
        final MMAdConfig adConfig = new MMAdConfig();
        // Each load wraps the banner in a fresh centred child that replaces the previous one;
        // closeAd clears it with removeAllViews.
        FrameLayout adContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        adContainer.setLayoutParams(layoutParams);
        expressContainer.removeAllViews();
        expressContainer.addView(adContainer);
        adConfig.supportDeeplink = true;
        // The banner view size is fixed at 360 by 54 and the image at 640 by 320, whatever the
        // screen width.
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 320;
        AdViewUtils.px2dp(activity,w);
        adConfig.viewWidth = 360;
        adConfig.viewHeight = 54;
        AdLog.d(logTag,"loadAd viewWidth:" + adConfig.viewWidth + "," + adConfig.viewHeight);
        adConfig.setBannerContainer(adContainer);
        adConfig.setBannerActivity(activity);
        bannerLoader.load(adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public void onBannerAdLoadError(MMAdError error) {
                if(callback != null){
                    callback.onAdFailed(error.toString());
                }
            }

            @Override
            public void onBannerAdLoaded(List<MMBannerAd> ads) {
                AdLog.d(logTag, "onBannerLoaded");
                // Only the first ad of a non-empty list is shown; a null or empty list ends the
                // load without any callback.
                if(ads != null && ads.size() > 0){
                    bannerAd = ads.get(0);
                    showBanner();
                }
            }
        });
    }

    /**
     * Width is wPercent of the real screen width, and X centres it. For example, screenWidth 1080
     * and wPercent 0.8 give width 864 and X = 1080 * 0.2 / 2 = 108. With topPercent 0.25 on a
     * 2400-pixel-high screen, Y becomes 600.
     */
    private void resizeView(float wPercent,float topPercent,boolean ownsContainer){
        AdLog.d(logTag, "ResizeView widthPercent:"+wPercent + "   topPercent:"+topPercent);
        if(expressContainer == null) return;
        if (ownsContainer == false) return;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        //获取屏幕宽高
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        //获取状态栏高度
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // The cast needs FrameLayout layout params; a container from createContainer has them
        // because it is added with FrameLayout.LayoutParams.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)expressContainer.getLayoutParams();
        //计算view宽度
        layoutParams.width = (int)(screenWidth * wPercent);
        layoutParams.gravity = Gravity.NO_GRAVITY;
        AdLog.d(logTag, "topPercent=" + topPercent + ",w="+layoutParams.width+",h="+layoutParams.height);
        // Only -1 and 0 map to a gravity; every other value leaves NO_GRAVITY, so the explicit Y
        // below is applied.
        if(topPercent == -1){
            layoutParams.gravity = Gravity.BOTTOM;
            AdLog.d(logTag, "Gravity.BOTTOM;");
        }else if(topPercent == 0){
            layoutParams.gravity = Gravity.TOP;
            AdLog.d(logTag, "Gravity.TOP");
        }
        expressContainer.setLayoutParams(layoutParams);
        //设置view位置原点，默认为(0,0)
        //计算view位于屏幕中间时，左上角x的坐标
        float positionX = screenWidth * (1 - wPercent) / 2;
        expressContainer.setX(positionX);
        if(layoutParams.gravity == Gravity.NO_GRAVITY) {
            float positionY = topPercent * screenHeight;
            expressContainer.setY(positionY);
            AdLog.d(logTag, "mExpressContainer.setY:" + positionY);
        }
    }

    /**
     * The loader is created and started once; later calls with another codeId only change adId,
     * and the first loader keeps being used.
     */
    private void initBannerAd(Context context,String codeId) {
        adId = codeId;
        if (bannerLoader == null) {
            bannerLoader = new MMAdBanner(context, codeId);
            bannerLoader.onCreate();
        }
    }

    /**
     * Needs bannerAd, which is set in onBannerAdLoaded just before this call.
     */
    private void showBanner(){
        bannerAd.show(new MMBannerAd.AdBannerActionListener() {
            @Override
            public void onAdClicked() {
                AdLog.d(logTag,"onAdClicked");
                if(callback != null){
                    callback.onAdStart();
                }
            }

            @Override
            public void onAdDismissed() {
                AdLog.d(logTag,"onAdDismissed");
                // Dismissal tears down the container with the reason stored by the last closeAd
                // call, then reports that same reason to the listener.
                closeAd(closeReason);
                if(callback != null) {
                    callback.onAdMessage(closeReason);
                }
            }

            @Override
            public void onAdRenderFail(int errCode, String errMsg) {
                AdLog.d(logTag,"onAdRenderFail code=" + errCode + ",msg=" + errMsg);
                if(callback != null){
                    callback.onAdFailed("onAdRenderFail code=" + errCode + ",msg=" + errMsg);
                }
            }

            @Override
            public void onAdShow() {
                AdLog.d(logTag,"onAdShow");
                if(callback != null) callback.onAdProgress(0);
            }
        });
    }

    /**
     * Works on a caller-supplied container too: it is hidden, emptied and removed from its parent.
     * Because expressContainer ends up null, the next showAd for the same activity without a
     * container builds a new one.
     */
    public void closeAd(String closeReason) {
        AdLog.d(logTag, "closeAd:" +closeReason);
        if(expressContainer != null) {
            setContainerVisible(false);
            if (expressContainer.getChildCount() > 0) {
                expressContainer.removeAllViews();
            }
            ViewGroup parentLayout = (ViewGroup)expressContainer.getParent();
            if(parentLayout != null) {
                parentLayout.removeView(expressContainer);
            }
            expressContainer = null;
        }
        this.closeReason = closeReason;
        return;
    }

    /**
     * wPercent and yPercent are percentages; for example, wPercent 80 becomes widthPercent 0.8.
     */
    public View showAd(String slotName,
                    String codeId,
                    Activity activity,
                    ViewGroup container,
                    int wPercent,
                    int yPercent,
                    AdProgressListener callback) {
        AdLog.d(logTag, "showAd:"+container);
        if(container != null && container.getChildCount() > 0){
            container.removeAllViews();
        }
        AdLog.i(logTag, " adId:"+codeId+ " expressContainer:"+container);
        this.callback = callback;
        adId = codeId;
        this.slotName = slotName;
        boolean ownsContainer;
        // The activity is treated as the same one when its hashCode matches the one stored by the
        // previous call.
        int activityHash = activity.hashCode();
        boolean sameActivity = false;
        if(this.activity != null){
            sameActivity = activityHash == this.activity.hashCode();
        }
        this.activity = activity;
        // yPercent of -1 means dock at the bottom; any other value becomes a fraction of screen
        // height, e.g. 25 gives topPercent 0.25.
        if(yPercent == -1){
            topPercent = -1;
        }else {
            this.topPercent = yPercent * 0.01f;
        }
        this.widthPercent = wPercent * 0.01f;
        initBannerAd(activity,adId);
        if(sameActivity == false){
            // A container left from a different activity is emptied and dropped but not removed
            // from its parent.
            if(expressContainer != null) {
                expressContainer.removeAllViews();
                expressContainer = null;
            }
            if(container != null){
                expressContainer = container;
            }else{
                createContainer(activity);
            }
            expressContainer.bringToFront();
            // Only a container created here is resized and positioned; a caller-supplied container
            // keeps its own layout because resizeView returns early when ownsContainer is false.
            if(container == null)ownsContainer = true;
            else ownsContainer = false;
            resizeView(widthPercent,topPercent,ownsContainer);
        }else {
            // Same activity with a caller container: adopt it without resizing; with no container
            // and one already present, the existing one is reused and loadAd replaces its banner.
            if(container != null){
                expressContainer = container;
                expressContainer.bringToFront();
                resizeView(widthPercent,topPercent,false);
            }else if(expressContainer == null){
                createContainer(activity);
                expressContainer.bringToFront();
                if(container == null)ownsContainer = true;
                else ownsContainer = false;
                resizeView(widthPercent,topPercent,ownsContainer);
            }
        }
        // loadAd puts a new child in expressContainer, so the container must be set before this
        // call.
        loadAd();
        // Shown before the banner has loaded, so the container is visible while the ad is still
        // arriving.
        setContainerVisible(true);
        // Returns the caller's container when one was passed, otherwise the one created here or
        // kept from an earlier call for the same activity.
        return expressContainer;
    }

    @SuppressLint("ResourceType")
    public void createContainer(Activity activity){
        if(activity == null) return;
        expressContainer = new FrameLayout(activity);
        AdLog.d(logTag,"CreateRelativeLayout");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        expressContainer.setBackgroundColor(Color.parseColor("#00000000"));
        activity.addContentView(expressContainer, params);
    }

    public void preload(Context context,String codeId,int width,int height,float topPercent){

    }

    public void prefetch(Context context,String codeId,int width,int height,float topPercent) {

    }

    /**
     * Hides or shows the current container; nothing happens until showAd has set one or after
     * closeAd has dropped it.
     */
    public void setAdHidden(boolean hidden) {
        setContainerVisible(!hidden);

    }

    public void setContainerVisible(boolean isVisible) {
        if(expressContainer == null ) return;
        if(isVisible){
            expressContainer.setVisibility(View.VISIBLE);
        }else {
            expressContainer.setVisibility(View.GONE);
        }
    }
}

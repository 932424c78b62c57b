/*
 * A vertical LinearLayout that shows either one image, three stacked images loaded from URLs with
 * Glide, or one supplied video view filling the whole area. Each show call first clears the
 * current children and then builds its own. Results are reported through the DisplayListener,
 * which is read at call time, so it must be set before the call to receive error or video-added
 * notices.
 */
package com.ss.lib_ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.ss.lib_ads.utils.AdLog;

import java.util.List;

/**
 * 封装一片区域，用于显示群组图片或者视频
 */
public class GroupImageLayout extends LinearLayout {

    /**
     * Replaced with new views on every initViews call, so references kept from an earlier call
     * point at views no longer attached.
     */
    public ImageView firstImage, secondImage, thirdImage;
    /**
     * May be null; every callback is checked first.
     */
    public DisplayListener displayListener;

    public GroupImageLayout(Context context) {
        this(context, null);
    }

    public GroupImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * All three views share one LayoutParams with height 0 and weight 1, so each gets an equal
     * share: a 600px tall layout gives each image 200px.
     */
    private void initViews() {
        // A rebound layout drops the views of its previous call first.
        removeAllViews();
        firstImage = new ImageView(getContext());
        secondImage = new ImageView(getContext());
        thirdImage = new ImageView(getContext());
        // The first image is stretched to fill its cell, while the other two keep their aspect
        // ratio.
        firstImage.setScaleType(ImageView.ScaleType.FIT_XY);
        secondImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thirdImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        addView(firstImage, params);
        addView(secondImage, params);
        addView(thirdImage, params);
    }

    /**
     * The second and third views are GONE and take no space, so the first view gets the full
     * height; width and height are only logged.
     */
    public void showSingleImage(String url, int width, int height) {
        AdLog.log("GroupImageLayout w="+width + ",h="+height + ",url=" + url);
        initViews();
        secondImage.setVisibility(GONE);
        thirdImage.setVisibility(GONE);
        Glide.with(getContext()).load(url).into(firstImage);
    }

    public void setData(List<String> coverUrls) {
        // The views are rebuilt before the list is checked, so on error the layout holds three
        // empty image views.
        initViews();
        // A list of two URLs fails here with onError and loads nothing; URLs after the third are
        // logged but not shown.
        if (coverUrls == null || coverUrls.size() < 3) {
            AdLog.log("GroupImageLayout \u4f20\u5165\u53c2\u6570\u6709\u8bef");
            if (null != displayListener)
                displayListener.onError();
            return;
        }
        for (String url : coverUrls) {
            AdLog.log("GroupImageLayout " + url);
        }
        Glide.with(getContext()).load(coverUrls.get(0)).into(firstImage);
        Glide.with(getContext()).load(coverUrls.get(1)).into(secondImage);
        Glide.with(getContext()).load(coverUrls.get(2)).into(thirdImage);
    }

    public void setDisplayListener(DisplayListener listener) {
        displayListener = listener;
    }

    /**
     * A null view leaves the current children in place and reports an error.
     */
    public void setVideoView(View videoView) {
        if (videoView != null) {
            removeAllViews();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(videoView, params);
            if (null != displayListener)
                displayListener.onVideoAdded();
        } else {
            AdLog.log("GroupImageLayout \u4f20\u5165View\u6709\u8bef");
            if (null != displayListener)
                displayListener.onError();
        }
    }

    public interface DisplayListener {
        void onError();
        void onVideoAdded();
    }
}

// Stand-in for the ad mediation SDK: a feed ad of pattern 1 (one image and an icon, offline data URLs) whose title and text name its tag id.
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;

import java.util.Collections;
import java.util.List;

/**
 * Abstract so a caller can build its own ad by overriding the getters; the loader here makes the
 * plain ad these defaults describe.
 */
public abstract class MMFeedAd {
    /**
     * 8 x 8 PNGs of one colour each, blue for the image and orange for the icon.
     */
    private static final String IMAGE_URL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAE0lEQVR4XmOwr9+PFTFgCg1mCQAX819BNyNuogAAAABJRU5ErkJggg==";
    private static final String ICON_URL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAE0lEQVR4XmN40GCAFTFgCg1mCQA/EWQBuKgU8AAAAABJRU5ErkJggg==";
    private final AdInternalConfig request;

    public MMFeedAd(Context context, AdInternalConfig request) {
        this.request = request;
    }

    /**
     * Reports the impression on the main looper, and sends clicks on the click and call-to-action
     * views to the click callback.
     */
    public void registerView(Context context, ViewGroup adView, View adContentView, List<View> clickViews,
                             List<View> ctaViews, FrameLayout.LayoutParams adLogoParams,
                             FeedAdInteractionListener listener, FeedAdVideoListener videoListener) {
        View.OnClickListener onClick = v -> listener.onAdClicked(this);
        for (View view : clickViews) {
            view.setOnClickListener(onClick);
        }
        for (View view : ctaViews) {
            view.setOnClickListener(onClick);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdShown(this));
    }

    public int getPatternType() {
        return 1;
    }

    public List<MMAdImage> getImageList() {
        return Collections.singletonList(new MMAdImage(IMAGE_URL, 8, 8));
    }

    public MMAdImage getIcon() {
        return new MMAdImage(ICON_URL, 8, 8);
    }

    public String getTitle() {
        return "Ad " + request.tagId;
    }

    public String getDescription() {
        return "A feed ad for tag " + request.tagId;
    }

    public String getCTAText() {
        return null;
    }

    public Bitmap getAdLogo() {
        return null;
    }

    public String getAppName() {
        return null;
    }

    public String getAppVersion() {
        return null;
    }

    public String getBrand() {
        return null;
    }

    public String getDeveloperName() {
        return null;
    }

    public String getDspName() {
        return null;
    }

    public int getInteractionType() {
        return 0;
    }

    public String getIntroductionUrl() {
        return null;
    }

    public String getPackageName() {
        return null;
    }

    public String getPermissionUrl() {
        return null;
    }

    public String getPrivacyUrl() {
        return null;
    }

    public String getVideoCoverImage() {
        return null;
    }

    public long getVideoDuration() {
        return 0L;
    }

    /**
     * Pattern 1 has no video.
     */
    public View getVideoView(Context context) {
        return null;
    }

    public void resume() {
    }

    public void destroy() {
    }

    public interface FeedAdInteractionListener {
        void onAdClicked(MMFeedAd ad);

        void onAdError(MMFeedAd ad, MMAdError error);

        void onAdShown(MMFeedAd ad);
    }

    public interface FeedAdVideoListener {
        void onVideoStart();

        void onProgressUpdate(long current, long duration);

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();

        void onVideoError(MMAdError error);

        void onVideoLoaded(int duration);
    }
}

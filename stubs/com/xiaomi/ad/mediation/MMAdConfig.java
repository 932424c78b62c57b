// Stand-in for the ad mediation SDK: the settings of one ad request and the container the ad is shown in; the plain ads here need no activity.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    public int adCount;
    public int splashAdTimeOut;
    public int rewardCount;
    public String rewardName;
    public String userId;
    private ViewGroup container;

    public void setBannerActivity(Activity activity) {
    }

    public void setFeedActivity(Activity activity) {
    }

    public void setInsertActivity(Activity activity) {
    }

    public void setRewardVideoActivity(Activity activity) {
    }

    public void setSplashActivity(Activity activity) {
    }

    public void setBannerContainer(ViewGroup container) {
        this.container = container;
    }

    public void setSplashContainer(ViewGroup container) {
        this.container = container;
    }

    public void setTemplateContainer(ViewGroup container) {
        this.container = container;
    }

    /**
     * The container a banner, splash or template ad is shown in, or null when none was set.
     */
    public ViewGroup getContainer() {
        return container;
    }
}

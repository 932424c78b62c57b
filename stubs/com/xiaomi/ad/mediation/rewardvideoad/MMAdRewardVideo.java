// Stand-in for the ad mediation SDK: loads reward video ads; each load answers one MMRewardVideoAd.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.BaseAdLoader;

public class MMAdRewardVideo extends BaseAdLoader<MMAdRewardVideo.RewardVideoAdListener> {

    public MMAdRewardVideo(Context context, String tagId) {
        super(context, tagId);
    }

    @Override
    protected void onError(RewardVideoAdListener listener, MMAdError error) {
        listener.onRewardVideoAdLoadError(error);
    }

    @Override
    protected void onLoaded(RewardVideoAdListener listener, AdInternalConfig request) {
        listener.onRewardVideoAdLoaded(new MMRewardVideoAd());
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoadError(MMAdError error);

        void onRewardVideoAdLoaded(MMRewardVideoAd ad);
    }
}

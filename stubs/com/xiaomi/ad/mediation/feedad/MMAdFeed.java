// Stand-in for the ad mediation SDK: loads feed ads; each load answers one plain MMFeedAd for its tag id.
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.BaseAdLoader;

import java.util.Collections;
import java.util.List;

public class MMAdFeed extends BaseAdLoader<MMAdFeed.FeedAdListener> {

    public MMAdFeed(Context context, String tagId) {
        super(context, tagId);
    }

    @Override
    protected void onError(FeedAdListener listener, MMAdError error) {
        listener.onFeedAdLoadError(error);
    }

    @Override
    protected void onLoaded(FeedAdListener listener, AdInternalConfig request) {
        listener.onFeedAdLoaded(Collections.singletonList(new MMFeedAd(context, request) {
        }));
    }

    public interface FeedAdListener {
        void onFeedAdLoaded(List<MMFeedAd> ads);

        void onFeedAdLoadError(MMAdError error);
    }
}

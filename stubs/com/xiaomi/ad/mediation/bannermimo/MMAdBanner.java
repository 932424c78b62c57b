// Stand-in for the ad mediation SDK: loads banner ads; each load answers one MMBannerAd for its tag id.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.BaseAdLoader;

import java.util.Collections;
import java.util.List;

public class MMAdBanner extends BaseAdLoader<MMAdBanner.BannerAdListener> {

    public MMAdBanner(Context context, String tagId) {
        super(context, tagId);
    }

    @Override
    protected void onError(BannerAdListener listener, MMAdError error) {
        listener.onBannerAdLoadError(error);
    }

    @Override
    protected void onLoaded(BannerAdListener listener, AdInternalConfig request) {
        listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(request)));
    }

    public interface BannerAdListener {
        void onBannerAdLoadError(MMAdError error);

        void onBannerAdLoaded(List<MMBannerAd> ads);
    }
}

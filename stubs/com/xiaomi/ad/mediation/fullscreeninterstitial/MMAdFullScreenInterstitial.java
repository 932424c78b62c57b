// Stand-in for the ad mediation SDK: loads full-screen interstitial ads; each load answers one MMFullScreenInterstitialAd.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.BaseAdLoader;

public class MMAdFullScreenInterstitial extends BaseAdLoader<MMAdFullScreenInterstitial.FullScreenInterstitialAdListener> {

    public MMAdFullScreenInterstitial(Context context, String tagId) {
        super(context, tagId);
    }

    @Override
    protected void onError(FullScreenInterstitialAdListener listener, MMAdError error) {
        listener.onFullScreenInterstitialAdLoadError(error);
    }

    @Override
    protected void onLoaded(FullScreenInterstitialAdListener listener, AdInternalConfig request) {
        listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
    }

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoadError(MMAdError error);

        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);
    }
}

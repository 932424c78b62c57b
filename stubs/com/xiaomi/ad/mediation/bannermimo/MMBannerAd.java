// Stand-in for the ad mediation SDK: a banner ad; showing puts a plain view with its tag id into the banner container.
package com.xiaomi.ad.mediation.bannermimo;

import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;

public class MMBannerAd {
    /**
     * The code a show fails with when the request named no banner container.
     */
    private static final int ERROR_NO_CONTAINER = -2;
    private final AdInternalConfig request;

    MMBannerAd(AdInternalConfig request) {
        this.request = request;
    }

    public void show(AdBannerActionListener listener) {
        if (request.showView(v -> listener.onAdClicked()) == null) {
            listener.onAdRenderFail(ERROR_NO_CONTAINER, "no banner container");
            return;
        }
        listener.onAdShow();
    }

    public interface AdBannerActionListener {
        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int errCode, String errMsg);

        void onAdShow();
    }
}

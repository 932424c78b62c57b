// Stand-in for the ad mediation SDK: a template ad; showing renders a plain view with its tag id into the template container.
package com.xiaomi.ad.mediation.template;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;

public class MMTemplateAd {
    private final AdInternalConfig request;

    MMTemplateAd(AdInternalConfig request) {
        this.request = request;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        if (request.showView(v -> listener.onAdClicked()) == null) {
            listener.onAdRenderFailed();
            return;
        }
        listener.onAdLoaded();
        listener.onAdShow();
    }

    public interface TemplateAdInteractionListener {
        void onAdShow();

        void onAdDismissed();

        void onAdLoaded();

        void onAdClicked();

        void onError(MMAdError error);

        void onAdRenderFailed();
    }
}

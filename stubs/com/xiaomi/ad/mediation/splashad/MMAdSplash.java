// Stand-in for the ad mediation SDK: loads a splash ad and shows it at once, a plain view with its tag id in the splash container, dismissed after 1.5 s.
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.BaseAdLoader;

public class MMAdSplash extends BaseAdLoader<MMAdSplash.SplashAdInteractionListener> {
    /**
     * The code a load fails with when the request named no splash container.
     */
    private static final int ERROR_NO_CONTAINER = -2;
    private static final long SHOW_MILLIS = 1500;

    public MMAdSplash(Context context, String tagId) {
        super(context, tagId);
    }

    @Override
    protected void onError(SplashAdInteractionListener listener, MMAdError error) {
        listener.onError(error);
    }

    @Override
    protected void onLoaded(SplashAdInteractionListener listener, AdInternalConfig request) {
        if (request.showView(v -> listener.onAdClicked()) == null) {
            listener.onError(new MMAdError(ERROR_NO_CONTAINER, "no splash container"));
            return;
        }
        listener.onAdShow();
        new Handler(Looper.getMainLooper()).postDelayed(listener::onAdDismissed, SHOW_MILLIS);
    }

    public interface SplashAdInteractionListener {
        void onAdClicked();

        void onAdDismissed();

        void onAdShow();

        void onAdSkip();

        void onError(MMAdError error);
    }
}

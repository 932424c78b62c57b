// Stand-in for the ad mediation SDK: what every loader here shares, its tag id and one answer per load posted to the main looper.
package com.xiaomi.ad.mediation.internal.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public abstract class BaseAdLoader<L> {
    /**
     * The code a load fails with when the loader was made with an empty tag id.
     */
    private static final int ERROR_NO_TAG_ID = -1;
    protected final Context context;
    private final String tagId;

    protected BaseAdLoader(Context context, String tagId) {
        this.context = context;
        this.tagId = tagId;
    }

    /**
     * Nothing to prepare here.
     */
    public void onCreate() {
    }

    /**
     * Answers on the main looper: an error when the tag id is empty, else one ad made from this
     * request.
     */
    public void load(MMAdConfig config, L listener) {
        AdInternalConfig request = new AdInternalConfig(config, tagId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(tagId)) {
                onError(listener, new MMAdError(ERROR_NO_TAG_ID, "tag id is empty"));
            } else {
                onLoaded(listener, request);
            }
        });
    }

    protected abstract void onError(L listener, MMAdError error);

    protected abstract void onLoaded(L listener, AdInternalConfig request);
}

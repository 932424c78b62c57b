// Stand-in for the ad mediation SDK: loads template ads; each load answers one MMTemplateAd for its tag id.
package com.xiaomi.ad.mediation.template;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.BaseAdLoader;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate extends BaseAdLoader<MMAdTemplate.TemplateAdListener> {

    public MMAdTemplate(Context context, String tagId) {
        super(context, tagId);
    }

    @Override
    protected void onError(TemplateAdListener listener, MMAdError error) {
        listener.onTemplateAdLoadError(error);
    }

    @Override
    protected void onLoaded(TemplateAdListener listener, AdInternalConfig request) {
        listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(request)));
    }

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> ads);

        void onTemplateAdLoadError(MMAdError error);
    }
}

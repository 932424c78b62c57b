// Stand-in for the ad mediation SDK: one request as a loader hands it to the ad it makes, the caller's config plus the loader's tag id.
package com.xiaomi.ad.mediation.internal.loader;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;

public class AdInternalConfig {
    /**
     * Null when the caller builds the request itself, outside a loader.
     */
    public final String tagId;
    private final MMAdConfig adConfig;

    public AdInternalConfig(MMAdConfig adConfig) {
        this(adConfig, null);
    }

    AdInternalConfig(MMAdConfig adConfig, String tagId) {
        this.adConfig = adConfig;
        this.tagId = tagId;
    }

    /**
     * Puts the plain ad view, the tag id in white on one solid blue, into the container the config
     * names and sends its clicks to onClick. Returns null, adding nothing, when no container was set.
     */
    public View showView(View.OnClickListener onClick) {
        ViewGroup container = adConfig.getContainer();
        if (container == null) {
            return null;
        }
        TextView view = new TextView(container.getContext());
        view.setText(tagId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x3F, 0x7F, 0xBF));
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        view.setOnClickListener(onClick);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}

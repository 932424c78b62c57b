package com.ss.lib_ads.utils;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.ss.lib_ads.platform.PlatformConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Loads the ads config bundled with the app (assets/ad_config.json).
 */
public class AdConfigLoader {
    private static final String CONFIG_ASSET = "ad_config.json";

    /**
     * Returns null when the bundled config is missing or unreadable.
     */
    public static List<PlatformConfig> load(Application app, String configSource) {
        // configSource is not used; the bundled asset is always read.
        try (InputStream in = app.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8. A parse error is caught like a read error and also returns null.
            return JSON.parseArray(out.toString("UTF-8"), PlatformConfig.class);
        } catch (Exception e) {
            AdLog.error("AdConfigLoader", "load " + CONFIG_ASSET + " failed: " + e);
            return null;
        }
    }
}

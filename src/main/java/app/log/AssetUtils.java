package app.log;

import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {

    /**
     * Copies one asset to the file at path. A read or write failure is logged and leaves whatever
     * was written so far.
     */
    public static void copyAsset(AssetManager assets, String asset, String path) {
        // The file is created or truncated. Both streams close however the copy ends, and a
        // failure to open either one is logged too.
        try (InputStream in = assets.open(asset); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            AppHelper.logError("copyAsset " + asset + ": " + e);
        }
    }
}

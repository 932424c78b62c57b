package request;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import response.FetchResult;
import runtime.PayContext;

/**
 * Fetches the pay config with an HTTP GET. Its URL is the setting in the system property
 * "pay.config.url"; without it nothing is fetched and fetch gives null.
 */
public class ConfigFetcher {

    /**
     * Returns null when the property is unset or empty. An HTTP error status surfaces as an
     * IOException from getInputStream. The connection is disconnected on every path, including
     * failures.
     */
    public FetchResult fetch(PayContext payContext, Context context) throws Exception {
        String url = System.getProperty("pay.config.url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding happens only after all bytes are read, so a multibyte UTF-8 character split
            // across two reads still decodes whole.
            return new FetchResult(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}

package app.log;

import android.content.Context;

/**
 * Keeps the context of the activity that hosts the game WebView.
 */
public class WebViewLauncher {
    public static WebViewLauncher instance;
    public Context context;

    public static WebViewLauncher getInstance() {
        // Created on first use. The context stays referenced until setContext replaces it.
        if (instance == null) {
            instance = new WebViewLauncher();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

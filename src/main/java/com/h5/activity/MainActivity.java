/*
 * Hosts an H5 game in an X5 WebView and links its page to native ads, storage and exit handling.
 * onCreate sets the static instance and finds the WebView. loadGame then copies the favicon, reads
 * hook.js, installs the WebViewClient and picks the game URL from manifest metadata. The client
 * injects hook.js after each page finishes, and it intercepts requests for huhu.js and for paths
 * under /Assets/. Three bridge objects exposed to JavaScript route ad calls, device info and
 * key-value storage back into the activity. Static helpers such as exitGame reach the activity
 * through instance, so they need onCreate to have run first.
 */
package com.h5.activity;

import app.startup.StartupHelper;

import app.callback2.ResultCallback;

import app.ads.BannerAds;
import app.ads.AdManager;

import app.log.AssetUtils;
import app.log.WebViewLauncher;
import app.log.AssetHttpServer;
import app.log.AppHelper;

import ads.manager.AdsManager;

import app.splash.SplashManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gquan.gdhcr.mi.R;
import com.h5.webview.X5WebView;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class MainActivity extends BaseActivity {

    public String tag = "MainActivity";
    public X5WebView webView;
    /**
     * Holds the text of hook.js once loadHookScript has read it. While it stays empty,
     * injectHookScript does nothing.
     */
    public String hookScript = "";
    /**
     * Joined to each storage key with an underscore by GameStorageBridge, so the key "lv" is
     * stored as "shopXGame_lv".
     */
    public String keyPrefix = "shopXGame";
    /**
     * ID of the MMKV store that GameStorageBridge opens, in multi-process mode, on every call.
     */
    public String storageId = "gameXStorage";

    /**
     * Assigned in onCreate and not cleared in onDestroy. getInstance returns null until the first
     * onCreate has run.
     */
    public static MainActivity instance;

    public static MainActivity getInstance(){
        return instance;
    }

    /**
     * Static and taking the activity, so the inner bridge classes can pass MainActivity.this and
     * read that activity's field.
     */
    public static String getStorageId(MainActivity activity) {
        return activity.storageId;
    }

    public static String getKeyPrefix(MainActivity activity) {
        return activity.keyPrefix;
    }

    /**
     * Waits 500 ms on the main looper, then shows the game-center SDK's exit flow on the UI
     * thread. Only exit code 10001 finishes the activity and kills the process; any other code
     * leaves the game running. It is reached from onKeyDown for the back key.
     */
    public static void exitGame(){
        AppHelper.logInfo("exitGame");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MiCommplatform.getInstance().miAppExit(MainActivity.getInstance(), new OnExitListner() {
                            @Override
                            public void onExit(int code) {
                                AppHelper.logInfo("exitGame code:"+code);
                                if (code == 10001) {// 10001应用退出
                                    MainActivity.getInstance().finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());    // 杀死整个应用程序
                                }
                            }
                        });
                    }
                });

            }
        }, 500);
    }

    /**
     * Static guard, so loadDelayedAds schedules its two ads once per process, even if a later
     * activity's onCreate calls it again.
     */
    public static boolean delayedAdsLoaded = false;


    /**
     * The interstitial is scheduled at 1 s and the reward at 3 s after the call. Together with the
     * 2 s delay in onCreate, they are loaded about 3 s and 5 s after start.
     */
    public static void loadDelayedAds(Context context) {
        if (delayedAdsLoaded) {
            return;
        }
        // Set before scheduling, so a second call returns at once. Each new Handler() binds to the
        // calling thread's looper, so callers must be on a looper thread, as the onCreate callback
        // is.
        delayedAdsLoaded = true;
        // 延迟1秒加载插屏广告
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdsManager.getInstance().openSlot("interaction", context);
            }
        }, 1000);

        // 延迟3秒加载激励视频
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdsManager.getInstance().showReward("reward", context, 0,0);
            }
        }, 3000);
    }

    /**
     * Copies favicon.ico from hostContext's assets into the app's files directory only when no
     * copy exists there. Later starts keep the copy already made.
     */
    public final void copyFavicon() {
        String path = this.getFilesDir().getAbsolutePath() + File.separator + "favicon.ico";
        if (!new File(path).exists()) {
            AssetUtils.copyAsset(hostContext.getAssets(), "favicon.ico", path);
        }
    }

    /**
     * Reads the whole of hook.js into hookScript in a single read. An IOException, such as a
     * missing asset, is printed and leaves hookScript empty, which turns injection off.
     */
    public final boolean loadHookScript() {
        try {
            InputStream inputStream = this.getAssets().open("hook.js");
            if (inputStream != null) {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                hookScript = new String(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs hookScript in the page after each load, but skips URLs that contain "hook.js". On API
     * levels above 18, evaluateJavascript passes the script's result to the logging callback.
     * Older levels fall back to loadUrl with a javascript: URL, which returns nothing.
     */
    public void injectHookScript(String url) {
        if (!url.contains("hook.js") &&!TextUtils.isEmpty(hookScript)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.evaluateJavascript("javascript:" + hookScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppHelper.logInfo("onReceiveValue: " + s);
                    }
                });
            } else {
                webView.loadUrl("javascript:" + hookScript);
            }
        }
    }

    /**
     * Each line keeps its line break, so a // comment still ends at its line. A read error
     * returns whatever was read so far.
     */
    public String readStreamAsString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Wraps the string as a text/html response in UTF-8. fetchAndPatchScript returns its patched
     * script through here as well.
     */
    public WebResourceResponse buildHtmlResponse(String bodyData) {
        InputStream inputStream = new ByteArrayInputStream(bodyData.getBytes());
        return new WebResourceResponse("text/html", "UTF-8", inputStream);
    }

    /**
     *
     * 获得屏幕高度
     */
    public int getScreenHeight() {
        // Pixels from the current display metrics. getSystemDeviceInfo sends this value and the
        // width to JavaScript.
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     *
     * 获得屏幕宽度
     */
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Must run before loadUrl in loadGame, so that the first page load already goes through these
     * callbacks and gets hook.js injected.
     */
    public final void setupWebViewClient(){
// 设置WebViewClient，用于处理页面加载等
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AppHelper.logDebug("onPageFinished, view:" + view + ", url:" + url);

                super.onPageFinished(view, url);
                // Injection follows super.onPageFinished, so hook.js runs only after the page has
                // finished loading.
                injectHookScript(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppHelper.logInfo("onPageStarted, view:" + view + ", url:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppHelper.logError("onReceivedError: " + errorCode + ", description: " + description + ", url: " + failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
                final String url = request.getUrl().toString();
                // The match below uses indexOf on the full URL, so any URL containing huhu.js in
                // its path or query string is patched, not only a file of that exact name.
                AppHelper.logInfo("shouldInterceptRequest url=" + url);

// huhu.js 需要重新拉取并去掉其中的加载广告调用

                if (url.indexOf("huhu.js") != -1) {
// 打开URL连接并获取输入流
                    WebResourceResponse response = fetchAndPatchScript(url);
                    // A null response means the fetch or read failed, and the WebView then loads
                    // the unpatched script itself.
                    if(response != null ){
                        return response;
                    }
                    return super.shouldInterceptRequest(view, request);
                } else {

                    // Requests under "/Assets/" are answered from the path rewritten to
                    // lower-case "/assets/". Every other getter forwards to the original request,
                    // so only the URL differs.
                    WebResourceRequest newRequest = request;
                    if (url.indexOf("/Assets/") >= 0) {
                        newRequest = new WebResourceRequest(){


                            @Override
                            public Uri getUrl() {
                                String rewrittenUrl = url.replace("/Assets/", "/assets/");
                                AppHelper.logInfo("shouldInterceptRequest new url=" + rewrittenUrl );
                                return Uri.parse(rewrittenUrl);
                            }

                            @Override
                            public boolean isForMainFrame() {
                                return request.isForMainFrame();
                            }

                            @Override
                            public boolean isRedirect() {
                                return request.isRedirect();
                            }

                            @Override
                            public boolean hasGesture() {
                                return request.hasGesture();
                            }

                            @Override
                            public String getMethod() {
                                return request.getMethod();
                            }

                            @Override
                            public Map<String, String> getRequestHeaders() {
                                return request.getRequestHeaders();
                            }

                        };
                        // The fetch goes straight to the rewritten URL, outside the WebView's own
                        // loader.
                        WebResourceResponse response = fetchResource(newRequest.getUrl().toString());
                        if (response != null) {
                            return response;
                        }
                    }

                    // Reached with the original request by every URL without /Assets/, and with
                    // the rewritten request by /Assets/ URLs whose fetch returned null.
                    return super.shouldInterceptRequest(view, newRequest);
                }



            }


        });
    }

    /**
     * The favicon copy, hook.js read and client setup come first, so the client is in place before
     * the game URL loads.
     */
    public void loadGame(){

        copyFavicon();
        loadHookScript();
        setupWebViewClient();

        String gameUrl;
        String gameDir = AppHelper.getStringMetaData(this,"GameDir");

        gameUrl = AppHelper.getStringMetaData(this,"GameUrl");
        Boolean localHttp = AppHelper.getBooleanMetaData(this,"EnableLocalHttp");
        if(!TextUtils.isEmpty(gameDir)) {
            if (localHttp.booleanValue()) {
                String host = "localhost";
                // The port is looked up for this package before the server starts. The URL below
                // then reads AssetHttpServer.getPort(), so it uses the port the server reports
                // after startServer.
                int port = AssetHttpServer.getPortForPackage(this);
                // 启动服务器
                AssetHttpServer.startServer(this, host, port);
                gameUrl = "http://" + host + ":" + AssetHttpServer.getPort() + "/" + gameDir + "/index.html";
            } else {
                gameUrl = "file:///android_asset/" + gameDir + "/index.html";
            }
        }
        webView.loadUrl(gameUrl);


// 添加JavaScript接口，允许JavaScript与Android交互
        webView.addJavascriptInterface(new AndroidBridge(), "androidBridge");
        // Together with androidBridge above, the page reaches these objects as window.admanager
        // and window.gameStorage.
        webView.addJavascriptInterface(new AdManagerBridge(), "admanager");
        webView.addJavascriptInterface(new GameStorageBridge(), "gameStorage");
    }

    /**
     * Downloads the script itself and reads the whole body into memory. It removes every literal
     * "HUHU_showLoadAd();" call and serves the result in place of the original. It logs both the
     * original and patched text, and returns null after any IOException.
     */
    public WebResourceResponse fetchAndPatchScript(String url) {
        try {
            URL scriptUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) scriptUrl.openConnection();

            InputStream inputStream = connection.getInputStream();

            String content = this.readStreamAsString(inputStream);
            inputStream.close();
            connection.disconnect();
            AppHelper.logInfo("content:" + content);
            // 在获取到资源内容后，修改其内容

            String patchedContent = content.replace("HUHU_showLoadAd();", "");
            AppHelper.logInfo("modify:" + patchedContent);

            // 创建WebResponseStream，以拦截响应数据

            return this.buildHtmlResponse(patchedContent);
        } catch (IOException ex) {
            AppHelper.logInfo("shouldInterceptRequest ex:" + ex.toString());
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Opens the URL and hands on its stream with its type; null on any IOException, such as a
     * 404, and the caller then falls back to the WebView's own load.
     */
    public WebResourceResponse fetchResource(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            InputStream inputStream = connection.getInputStream();
            String type = connection.getContentType();
            // Only the MIME part of Content-Type is kept, so "text/javascript; charset=utf-8"
            // becomes "text/javascript". The encoding is left null.
            return new WebResourceResponse(type == null ? null : type.split(";")[0].trim(), null, inputStream);
        } catch (IOException ex) {
            AppHelper.logInfo("shouldInterceptRequest ex:" + ex.toString());
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The fragments entry is removed before super.onCreate reads the saved state, so fragments
        // saved earlier are not recreated.
        if (savedInstanceState != null) {
            Bundle lifecycleState = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (lifecycleState != null) {
// 清除Bundle中与Fragment管理相关的键
                lifecycleState.remove("android:support:fragments");
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        // Set before loadGame and the delayed tasks, so getInstance and exitGame can find this
        // activity once the page is live.
        instance = this;
        AppHelper.setCurrentActivity(this);


        WebViewLauncher.getInstance().setContext(this);
        SplashManager.onActivityCreated(this);
        // The view must be found before loadGame, which configures it and loads the game URL into
        // it.
        webView = findViewById(R.id.mWebView);
        loadGame();
        StartupHelper.startBannerLoop(this);
        // Runs the banner task every 10,000 ms, after a first delay of 10,000 ms. A count of
        // -1 is passed as given.
        BannerAds.AdSlot task = new BannerAds.AdSlot();
        task.delay = 10000L;
        task.count = -1;
        task.type = "asb";
        BannerAds.addSlot(task, 10000L);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked once, 2 s after creation. If the ad SDK is not initialized by then, the
                // delayed interstitial and reward are not scheduled, since nothing here retries.
                if (AdsManager.getInstance().isInitialized()) {
                    MainActivity.loadDelayedAds(MainActivity.this);
                }
            }
        }, 2000);

        AppHelper.logInfo("onCreate MainActivity="+this);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity is still intact.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * BaseActivity.onBackPressed() does nothing, so the finish() that follows is what closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed(); // 先询问一次，系统是否处理


        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and handed to exitGame, which shows the SDK exit flow after 500
        // ms. Other keys count as handled only if they are HOME or the superclass handles them.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            exitGame();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)||super.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with MobclickAgent.onResume below, so the analytics SDK can time each visible
        // session.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


// 创建一个JavaScript接口类，将方法暴露给JavaScript
    public class AdManagerBridge{
        /**
         * Most methods in this bridge only print that they were called. reward_ad calls back into
         * the page, and getSystemDeviceInfo returns data.
         */
        @JavascriptInterface
        public void hello(String msg) {
            System.out.println(msg);
            System.out.println("JS调用了Android的hello方法");

        }

        @JavascriptInterface
        public void reward_ad(){
            System.out.println("JS调用了Android的reward_ad方法");
            // Bridge calls do not arrive on the UI thread, so the WebView call is posted there.
            // The webView null check covers a call that arrives after the view is gone.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
// 使用JavaScript回调通知激励视频广告完成
                        webView.evaluateJavascript("javascript:qg.callJS()", null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void insert_ad(){
            System.out.println("JS调用了Android的insert_ad方法");
        }

        @JavascriptInterface
        public void show_Interstitial_AD(){
            System.out.println("JS调用了Android的showInScreenAD方法");
        }

        @JavascriptInterface
        public String getSystemDeviceInfo(){
            System.out.println("JS调用了Android的getSystemDeviceInfo方法");

            // Returns, for example, {"screenWidth":1080,"screenHeight":2340}. A JSONException is
            // printed, and whatever was already put is still returned.
            JSONObject result = new JSONObject();
            try {
                result.put("screenWidth", getScreenWidth());
                result.put("screenHeight", getScreenHeight());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }
        @JavascriptInterface
        public void show_banner_ad() {
            System.out.println("JS调用了Android的show_banner_ad方法");

        }
        @JavascriptInterface
        public void hide_banner_ad() {
            System.out.println("JS调用了Android的hide_banner_ad方法");
        }
        @JavascriptInterface
        public void show_InScreen_AD() {
            System.out.println("JS调用了Android的showInScreenAD方法");

        }
        @JavascriptInterface
        public void hide_InScreen_AD() {
            System.out.println("JS调用了Android的hideInScreenAD方法");
        }

        @JavascriptInterface
        public void saveScreenToPhotosAlbum() {
            System.out.println("JS调用了Android的saveScreenToPhotosAlbum方法");


        }

        @JavascriptInterface
        public void show_Hide_Rec_Matrix(final int whichMatrix,final boolean showOrHide,final int x,final int y) {
            System.out.println("JS调用了Android的shwoHideRecMatrix方法, whichMatrix= " + whichMatrix + " showOrHide= " + showOrHide + " x= " + x + " y= " + y);


        }
        @JavascriptInterface
        public void hideloading(){
            System.out.println("JS调用了Android的hideloading方法");
        }

        @JavascriptInterface
        public void all_screen_ad(){
            System.out.println("JS调用了Android的all_screen_ad方法");
        }

        @JavascriptInterface
        public void vibrate(int time) {
            System.out.println("JS调用了Android的vibrate方法");
        }

    }




    /**
     * Interstitial and full-video calls go straight to AdManager. ja_showReward also reports the
     * outcome back to the page through window.gameapi.
     */
    public class AndroidBridge {
        @JavascriptInterface
        public void ja_showFullVideo() {
            AppHelper.logDebug("j2a_showFullVideo");
            AdManager.showInteractionVideoAd();
        }

        @JavascriptInterface
        public void ja_showInterstitial() {
            AppHelper.logDebug("j2a_showInterstitial");
            AdManager.showInteractionAd();
        }

        @JavascriptInterface
        public void ja_showReward(final boolean flag) {
            AppHelper.logDebug("ja_showReward " + flag);
            // The callback is registered before showRewardVideo is called, so the result of this
            // show reaches it. On success the page gets aj_showRewardEnd, otherwise
            // aj_showRewardFail, in both cases on the UI thread.
            AdManager.setResultCallback(new ResultCallback() {
                @Override
                public void notifyResult(String key, boolean success) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
// 使用JavaScript回调通知激励视频广告完成
                                if(success){
                                    webView.evaluateJavascript("javascript:window.gameapi.aj_showRewardEnd()", null);
                                }else {
                                    webView.evaluateJavascript("javascript:window.gameapi.aj_showRewardFail()", null);
                                }

                            }
                        }
                    });
                }
            });

            AdManager.showRewardVideo("reward");
        }
    }


    /**
     * Each call opens the store named by storageId in multi-process mode and builds its key as
     * keyPrefix + "_" + key. For example, setItem("lv", "3") writes "3" under shopXGame_lv.
     */
    public class GameStorageBridge {
        @JavascriptInterface
        public void setItem( String key, String value) {
            MMKV mmkv = MMKV.mmkvWithID(getStorageId(MainActivity.this), MMKV.MULTI_PROCESS_MODE);
            mmkv.encode(getKeyPrefix(MainActivity.this)+"_"+key, value);
        }

        @JavascriptInterface
        public void clear() {

        }

        @JavascriptInterface
        public String key (int index){
            return "";
        }

        @JavascriptInterface
        public String getItem(String key) {
            MMKV mmkv = MMKV.mmkvWithID(getStorageId(MainActivity.this), MMKV.MULTI_PROCESS_MODE);
            // A key that was never set, or was removed, returns null to JavaScript rather than an
            // empty string.
            return mmkv.decodeString(getKeyPrefix(MainActivity.this)+"_"+key,null);
        }

        @JavascriptInterface
        public void removeItem(String key) {
            MMKV mmkv = MMKV.mmkvWithID(getStorageId(MainActivity.this), MMKV.MULTI_PROCESS_MODE);
            mmkv.remove(getKeyPrefix(MainActivity.this)+"_"+key);
        }
    }

}

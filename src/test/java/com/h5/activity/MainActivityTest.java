/*
 * Exercises MainActivity, the game screen. Its WebView loads the game from a local asset HTTP
 * server, injects hook.js after pages, rewrites and patches intercepted requests, and exposes
 * JavaScript bridges for ads, device info and key-value storage. Ad behaviour runs on the main
 * looper with timed delays, so tests advance Robolectric's clock with idleFor and then read the
 * last evaluated script or the ad classes' static fields. Singletons and flags in the ad, splash
 * and banner classes outlive a single test, so setUp clears them before each one. The back-key
 * test controls the exit result through a system property.
 */
package com.h5.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import ads.manager.AdsManager;
import app.ads.AdManager;
import app.ads.BannerAds;
import app.log.AssetHttpServer;
import app.splash.SplashManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the scripts the activity evaluates to report how a reward attempt ended; the
     * reward tests compare the last evaluated script with them.
     */
    private static final String REWARD_END = "javascript:window.gameapi.aj_showRewardEnd()";
    private static final String REWARD_FAIL = "javascript:window.gameapi.aj_showRewardFail()";

    /**
     * The three fields are filled by start() and refer to the most recently started screen.
     */
    private MainActivity activity;
    private WebView view;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        // The ad singletons and the once-per-process flags live on between tests: start each fresh.
        for (Class<?> c : new Class<?>[]{AdsManager.class, Class.forName("com.ss.lib_ads.api.XiaomiAdPlatform")}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The remaining statics carry delayed-load, splash, banner and loading-dialog state across
        // activities. Clearing them lets each test's first screen start from none, and lets the
        // banner timing count from zero.
        MainActivity.delayedAdsLoaded = false;
        SplashManager.currentActivity = null;
        SplashManager.splashRemoved = false;
        BannerAds.slots.clear();
        BannerAds.elapsedMillis = 0;
        BannerAds.bannerShowing = false;
        AdManager.loadingDialog = null;
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // activity.webView is a wrapper; getView gives the platform WebView whose shadow records
        // loads, scripts and bridges.
        view = (WebView) activity.webView.getView();
        web = shadowOf(view);
        return controller;
    }

    private static void initAds(String config) {
        // Most tests pass a null config; idle(0) runs the tasks already due, so the init callbacks
        // finish before the test goes on.
        AdsManager.getInstance().initAds(RuntimeEnvironment.getApplication(), config, null);
        idle(0);
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs each task due within that span,
        // which lets the activity's delays be stepped exactly.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies until end of stream, and the bytes are then decoded as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static WebResourceRequest request(String url) {
        // Only the URL matters to the interceptor in these tests; the rest describes a plain GET
        // that is not for the main frame, with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void gameLoadsFromLocalServerWithHookAndSplash() throws Exception {
        start();
        // The asset server's port is chosen at run time, so the base URL can only be built after
        // start().
        String base = "http://localhost:" + AssetHttpServer.getPort();
        assertEquals(base + "/game/index.html", web.getLastLoadedUrl());
        assertTrue(read(new URL(base + "/game/index.html").openStream()).contains("<title>Game</title>"));
        // A path with no matching asset answers 404, not an empty page.
        assertEquals(404, ((HttpURLConnection) new URL(base + "/game/none.html").openConnection()).getResponseCode());
        assertTrue(new File(activity.getFilesDir(), "favicon.ico").exists());

        // The hook script goes in after each page, but not into hook.js itself.
        WebViewClient client = web.getWebViewClient();
        client.onPageFinished(view, base + "/game/hook.js");
        // hook.js itself is skipped, so no script has been evaluated yet.
        assertNull(web.getLastEvaluatedJavascript());
        client.onPageFinished(view, base + "/game/index.html");
        // The evaluated script is exactly "javascript:" followed by the text of the hook.js asset.
        assertEquals("javascript:" + read(activity.getAssets().open("hook.js")), web.getLastEvaluatedJavascript());

        // The splash overlay stays until the ad SDK is ready.
        View splash = SplashManager.splashView;
        idle(1000);
        // After a full second without the ad SDK, the splash is still showing.
        assertEquals(View.VISIBLE, splash.getVisibility());
        initAds(null);
        idle(300);
        // Once the SDK is initialised, 300 ms are enough for the splash to turn INVISIBLE (not
        // GONE).
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void requestsAreRewrittenAndHuhuJsIsPatched() throws Exception {
        // Port 0 lets the system pick a free port; the base URL reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // huhu.js gets a script ending in the HUHU_showLoadAd() call, and every other path
            // gets the body "png"; every answer is labelled image/png.
            byte[] body = (path.endsWith("huhu.js") ? "// huhu sdk v2\nvar ready = true;\nHUHU_showLoadAd();" : "png").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // Any path containing "/Assets/" answers 404, so a successful answer for such a
            // request shows the URL was rewritten.
            exchange.sendResponseHeaders(path.contains("/Assets/") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // After patching, the text of the call is gone and the result ends in two newlines,
            // while the first two lines are kept as they were.
            assertEquals("// huhu sdk v2\nvar ready = true;\n\n",
                    read(web.getWebViewClient().shouldInterceptRequest(view, request(base + "/js/huhu.js")).getData()));

            // Only the lower-case path is served: the answer comes from the rewritten URL.
            WebResourceResponse asset = web.getWebViewClient().shouldInterceptRequest(view, request(base + "/game/Assets/a.png"));
            assertEquals("image/png", asset.getMimeType());
            assertEquals("png", read(asset.getData()));
        } finally {
            // stop(0) runs in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void rewardBridgeEndsInRewardEndOrFail() {
        // The SDK is initialised before start, so the bridge finds it ready.
        initAds(null);
        start();
        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) web.getJavascriptInterface("androidBridge");
        bridge.ja_showReward(true);
        idle(1000);
        // With a null config, a reward call ends in REWARD_END within a second.
        assertEquals(REWARD_END, web.getLastEvaluatedJavascript());

        // Initialised again with one platform entry that has an empty slot list, the same call
        // ends in REWARD_FAIL.
        initAds("[{\"platform\":\"xiaomi\",\"appId\":\"a\",\"appKey\":\"k\",\"slots\":[]}]");
        bridge.ja_showReward(true);
        idle(1000);
        assertEquals(REWARD_FAIL, web.getLastEvaluatedJavascript());
    }

    @Test
    public void rewardLoadingDialogBelongsToTheCurrentGameScreen() {
        initAds(null);
        ActivityController<MainActivity> first = start();
        ((MainActivity.AndroidBridge) web.getJavascriptInterface("androidBridge")).ja_showReward(true);
        idle(1000);
        // The first screen is taken through pause, stop and destroy after its reward call has
        // created a loading dialog.
        first.pause().stop().destroy();
        start();
        ((MainActivity.AndroidBridge) web.getJavascriptInterface("androidBridge")).ja_showReward(true);
        idle(1000);
        // The second screen's reward call leaves a dialog owned by the new activity, not by the
        // destroyed one.
        assertSame(activity, AdManager.loadingDialog.getOwnerActivity());
    }

    @Test
    public void interstitialKeepsItsGapAndVideoPlaysThrough() {
        initAds(null);
        start();
        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) web.getJavascriptInterface("androidBridge");
        // Flags and timestamps are cleared here so the first interstitial is not held back by a
        // show from an earlier test.
        AdManager.interactionShowing = AdManager.videoPlaying = false;
        AdManager.lastInteractionTime = AdManager.lastVideoTime = 0;
        bridge.ja_showInterstitial();
        idle(1000);
        // Shown and closed again, so the next one waits only for the 60 s gap.
        assertTrue(AdManager.lastInteractionTime > 0);
        assertFalse(AdManager.interactionShowing);
        // The time it returns is what lastInteractionTime must still hold afterwards: at 30 s ago
        // the call falls inside the 60 s gap and shows nothing.
        long inGap = AdManager.setLastInteractionTime(AdManager.nowSeconds() - 30);
        bridge.ja_showInterstitial();
        idle(1000);
        assertEquals(inGap, AdManager.lastInteractionTime);
        // At 61 s ago the gap has passed, so the next show stamps a time within one second of now.
        AdManager.setLastInteractionTime(AdManager.nowSeconds() - 61);
        bridge.ja_showInterstitial();
        idle(1000);
        assertTrue(AdManager.lastInteractionTime >= AdManager.nowSeconds() - 1);

        bridge.ja_showFullVideo();
        idle(1000);
        // A full video stamps lastVideoTime and clears videoPlaying once it has played through.
        assertTrue(AdManager.lastVideoTime > 0);
        assertFalse(AdManager.videoPlaying);
    }

    @Test
    public void deviceInfoAndGameStorageBridges() {
        start();
        // The page sees three bridges, registered as "admanager", "gameStorage" and
        // "androidBridge".
        MainActivity.AdManagerBridge ads = (MainActivity.AdManagerBridge) web.getJavascriptInterface("admanager");
        // The device info is a JSON object whose screen size in pixels equals the display metrics.
        JSONObject info = JSON.parseObject(ads.getSystemDeviceInfo());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, info.getIntValue("screenWidth"));
        assertEquals(metrics.heightPixels, info.getIntValue("screenHeight"));
        ads.reward_ad();
        // reward_ad posts its script, so idle(0) runs it before the check.
        idle(0);
        assertEquals("javascript:qg.callJS()", web.getLastEvaluatedJavascript());

        MainActivity.GameStorageBridge storage = (MainActivity.GameStorageBridge) web.getJavascriptInterface("gameStorage");
        storage.setItem("lv", "3");
        assertEquals("3", storage.getItem("lv"));
        // Values go into the multi-process MMKV store "gameXStorage" under a prefixed key, so "lv"
        // is stored as "shopXGame_lv".
        assertEquals("3", MMKV.mmkvWithID("gameXStorage", MMKV.MULTI_PROCESS_MODE).decodeString("shopXGame_lv", null));
        storage.removeItem("lv");
        // After removeItem, getItem returns null, not an empty string.
        assertNull(storage.getItem("lv"));
    }

    @Test
    public void bannerLoopAsksOnlyWhileGameIsResumed() {
        initAds(null);
        ActivityController<MainActivity> controller = start();
        controller.pause();
        // While the screen is paused, even 15 s of ticks bring no banner.
        idle(15000);
        assertFalse(BannerAds.bannerShowing);
        // One tick ran at start; nine more reach the slot's first 10 s.
        controller.resume();
        // After resume, 8500 ms is not yet enough; a further 1000 ms passes the point where the
        // banner shows.
        idle(8500);
        assertFalse(BannerAds.bannerShowing);
        idle(1000);
        assertTrue(BannerAds.bannerShowing);
    }

    @Test
    public void delayedAdsLoadInterstitialThenReward() {
        initAds(null);
        start();
        idle(2900);
        // The interstitial becomes enabled between 2.9 s and 3.1 s after start.
        assertFalse(AdsManager.getInstance().isAdEnabled("interaction"));
        idle(200);
        assertTrue(AdsManager.getInstance().isAdEnabled("interaction"));
        assertFalse(AdsManager.getInstance().isBannerReady());
        idle(2000);
        // The banner is not ready at 3.1 s and is ready by 5.1 s.
        assertTrue(AdsManager.getInstance().isBannerReady());
    }

    @Test
    public void backFinishesOnlyOnExitCode10001() {
        start();
        // With exit code 10002 the back key leaves the game open; the property is cleared in
        // finally, so the second press runs without it.
        System.setProperty("stub.mi.exit.code", "10002");
        try {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle(600);
            assertFalse(activity.isFinishing());
        } finally {
            System.clearProperty("stub.mi.exit.code");
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(600);
        // 600 ms lets the posted exit handling run; this time the activity finishes and its own
        // process is killed.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

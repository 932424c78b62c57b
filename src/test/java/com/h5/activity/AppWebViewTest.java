/*
 * Drives the AppWebView activity under Robolectric: each test launches it with string extras and
 * then acts on its WebView shadow, its JavaScript bridge and its views. The tests cover the page
 * load and loading overlay, the reward and jump results, URL routing and SSL handling, the flag
 * extra that removes a button, the toast for a missing link in each locale, and the download
 * confirm dialog. Views are found by resource name at run time, and the bridge is fetched from the
 * WebView by its registered name.
 */
package com.h5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {

    /**
     * Arguments must come in key, value pairs; with an odd count the last extras[i + 1] is out of
     * range and the loop throws.
     */
    private static AppWebView launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWebView.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs create, start and resume, so the returned activity has already read its
        // intent and may already be finishing.
        return Robolectric.buildActivity(AppWebView.class, intent).setup().get();
    }

    private static View view(Activity activity, String name) {
        // The id is resolved by name in the app's own package, and the result is whatever
        // findViewById returns, so a view absent from the hierarchy comes back null.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void loadsLinkShowsTitleAndAnswersThePage() {
        AppWebView activity = launch("linkUrl", "http://localhost/help.html", "title", "Help");
        ShadowWebView web = shadowOf(activity.webView);
        // The linkUrl extra is the URL the WebView loads, and the title extra fills dialog_title.
        assertEquals("http://localhost/help.html", web.getLastLoadedUrl());
        assertEquals("Help", ((TextView) view(activity, "dialog_title")).getText().toString());
        assertEquals("loading...", ((TextView) view(activity, "loading_text_id")).getText().toString());
        // The shadow WebView does not load pages itself, so the test calls onPageFinished
        // directly; only after that does the loading overlay go.
        web.getWebViewClient().onPageFinished(activity.webView, "http://localhost/help.html");
        assertEquals(View.GONE, view(activity, "dialog_loading").getVisibility());

        // goback from the page finishes the activity with RESULT_CANCELED and no data.
        js(activity).goback();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    private static AppWebView.JsBridge js(AppWebView activity) {
        // The cast fails if another object is registered under "wb_js_object".
        return (AppWebView.JsBridge) shadowOf(activity.webView).getJavascriptInterface("wb_js_object");
    }

    @Test
    public void rewardAndJumpFinishWithTheirResults() {
        AppWebView rewarded = launch("linkUrl", "http://localhost/");
        // giveReward finishes with result code 2 and puts its argument under "rewards"; jumpTo
        // uses code 3 and "jumpTo". Each case needs a new activity, because the first one is
        // already finishing.
        js(rewarded).giveReward("5");
        assertTrue(rewarded.isFinishing());
        assertEquals(2, shadowOf(rewarded).getResultCode());
        assertEquals("5", shadowOf(rewarded).getResultIntent().getStringExtra("rewards"));
        AppWebView jumped = launch("linkUrl", "http://localhost/");
        js(jumped).jumpTo("shop");
        assertTrue(jumped.isFinishing());
        assertEquals(3, shadowOf(jumped).getResultCode());
        assertEquals("shop", shadowOf(jumped).getResultIntent().getStringExtra("jumpTo"));
    }

    @Test
    public void otherHostsGoToTheSystemAndCertErrorsAllowNoMixedContent() {
        AppWebView activity = launch("linkUrl", "http://localhost/help.html");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A localhost URL stays in the WebView (false, nothing started), while the example.com URL
        // returns true and leaves through an intent whose data is that URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://localhost/next.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        // The handler is given a null SslError; the test then checks only that the settings end up
        // at MIXED_CONTENT_NEVER_ALLOW.
        client.onReceivedSslError(activity.webView, new SslErrorHandler(), null);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
    }

    @Test
    public void flagRemovesFreeGetButton() {
        AppWebView plain = launch("linkUrl", "http://localhost/");
        // Without the flag, the free-get button ends the activity with result code 2, the same
        // code that giveReward uses.
        view(plain, "dialog_btn_freeget").performClick();
        assertEquals(2, shadowOf(plain).getResultCode());

        AppWebView flagged = launch("linkUrl", "http://localhost/", "flag", "1");
        assertNull(view(flagged, "dialog_btn_freeget"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) flagged.webView.getLayoutParams();
        // getRules()[BELOW] holds the id of the anchor view, so with flag "1" the WebView sits
        // directly below the head bar.
        assertEquals(view(flagged, "rl_head_tittle").getId(), lp.getRules()[RelativeLayout.BELOW]);
    }

    @Test
    public void noLinkToastsByLocaleAndFinishes() {
        // With no linkUrl the activity finishes during setup and shows a toast; the English text
        // ends with a space.
        assertTrue(launch().isFinishing());
        assertEquals("the URL doesn't exist ", ShadowToast.getTextOfLatestToast());
        // setQualifiers changes resources only for activities launched after this call. The second
        // launch has only a title extra, so it also finishes, this time with the zh toast and
        // loading text.
        RuntimeEnvironment.setQualifiers("zh");
        AppWebView zh = launch("title", "x");
        assertTrue(zh.isFinishing());
        assertEquals("地址不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("加载中...", ((TextView) view(zh, "loading_text_id")).getText().toString());
    }

    @Test
    public void confirmedDownloadGoesToTheSystem() {
        AppWebView activity = launch("linkUrl", "http://localhost/");
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("http://localhost/a.apk", "ua", "", "application/octet-stream", 10);
        // A download shows a confirm dialog first; nothing is started until the positive button is
        // pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm the download?", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it must be idled before the started
        // intent can be read.
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/a.apk", view.getDataString());
    }
}

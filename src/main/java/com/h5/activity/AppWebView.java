/*
 * Activity that shows the web page named in the linkUrl extra, inside a layout looked up by
 * resource name, with a loading indicator, an optional title and an optional button. Four inner
 * helpers are attached to the WebView. A WebViewClient hides the loader and decides which links
 * stay in the view. A WebChromeClient handles alerts, page titles and image picking. A
 * DownloadListener asks before handing a URL to another app, and a JavaScript object is registered
 * as wb_js_object. Actions end the activity with a result code: RESULT_CANCELED for back or close,
 * 2 for the button or a reward, 3 for a jump target.
 */
package com.h5.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AppWebView extends Activity {

    final private static String TAG = "AppWebView";

    // Choose File Chooser
    public static final int FILECHOOSER_PICTURE = 0x9001;

    //加载中的指示器
    public View loadingView = null;
    public WebView webView = null;
    /**
     * Set by onShowFileChooser and cleared in onActivityResult once it has been answered, so
     * WebView receives exactly one answer per request.
     */
    public ValueCallback<Uri[]> fileChooserCallback;


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = this.getPackageName();

        //获取项目的资源
        final Resources res = this.getResources();

        //设置自己的页面布局
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Views and layouts are found by name at runtime with getIdentifier, which returns 0 for a
        // missing name; inflating id 0 throws, so layout_dialog must exist in the package.
        int layoutId = res.getIdentifier("layout_dialog", "layout", packageName);
        ViewGroup view = (ViewGroup) inflater.inflate(layoutId, null);
        setContentView(view);
        //获取默认显示的加载中样式
        loadingView = this.findViewById(res.getIdentifier("dialog_loading", "id", packageName));

        //设置加载提示文字
        TextView loadingText = this.findViewById(res.getIdentifier("loading_text_id", "id", packageName));
        if (loadingText != null) {
            Resources resources = this.getResources();
            Configuration configuration = resources.getConfiguration();
            // Keeps the layout's own text when the locale language is zh and switches to English
            // otherwise; every dialog and toast string in this activity uses the same check.
            if (!configuration.locale.getLanguage().equalsIgnoreCase("zh")) {
                loadingText.setText("loading...");
            }
        }
        //加载web
        this.webView = this.findViewById(res.getIdentifier("dialog_webview", "id", packageName));

        // JavaScript must stay enabled for both the page and the wb_js_object bridge; the wide
        // viewport lets the page's viewport meta tag set the layout width.
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }
        Intent intent = getIntent();
        String linkUrl = intent.getStringExtra("linkUrl");//判断当前URL是否存在 不存在直接关闭页面
        String flag = intent.getStringExtra("flag");
        String title = intent.getStringExtra("title");
        // Without linkUrl the activity shows a toast and calls finish, but the rest of onCreate
        // still runs, so the clients and the bridge below are attached anyway.
        if (linkUrl != null) {
            webView.loadUrl(linkUrl);
        } else {
            Resources resources = this.getResources();
            Configuration configuration = resources.getConfiguration();
            if (configuration.locale.getLanguage().equalsIgnoreCase("zh")) {
                Toast.makeText(AppWebView.this, "地址不存在", Toast.LENGTH_SHORT).show();
            } else Toast.makeText(AppWebView.this, "the URL doesn't exist ", Toast.LENGTH_SHORT).show();
            finish();
        }

        //作为客户端处理
        webView.setWebViewClient(new AppWebViewClient(webView));

        //hander javascript alert event
        webView.setWebChromeClient(new AppChromeClient());

        //hander file download
        webView.setDownloadListener(new DownloadHandler());
        //hander javascript
        webView.addJavascriptInterface(new JsBridge(), "wb_js_object");

        //设置标题(仅在传递了标题的时候)
        if (title != null) {
            // A title extra takes priority; onReceivedTitle writes the page's own title only when
            // this extra is null or empty.
            TextView tvTitle = this.findViewById(res.getIdentifier("dialog_title", "id", packageName));
            tvTitle.setText(title);
        }
        //判断是否显示小号按钮
        if (flag != null) {
            // Any non-null flag removes dialog_btn_freeget from the root view and lets the WebView
            // fill the space below rl_head_tittle with zero margins. This requires the button to
            // be a direct child of the root and the WebView's parent to be a RelativeLayout.
            ImageButton freeGetBtn = this.findViewById(res.getIdentifier("dialog_btn_freeget", "id", packageName));
            if (freeGetBtn != null) {
                view.removeView(freeGetBtn);//移除限免按钮
                //调整web的布局
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                int titleLayoutId = res.getIdentifier("rl_head_tittle", "id", packageName);
                lp.addRule(RelativeLayout.BELOW, titleLayoutId);
                lp.setMargins(0, 0, 0, 0);
                webView.setLayoutParams(lp);
            }
        }
    }


    /**
     * On RESULT_OK with FILECHOOSER_PICTURE, passes a one-element array holding the picked Uri,
     * which is null when no data came back. On RESULT_CANCELED it passes null. Both paths clear
     * the callback. Any other result code leaves it pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode===" + requestCode + "====");
        // Choose File
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FILECHOOSER_PICTURE:
                    if (fileChooserCallback != null) {
                        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                        Uri[] results = new Uri[]{result};
                        fileChooserCallback.onReceiveValue(results);
                        fileChooserCallback = null;
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }
        }
    }

    /**
     * Reports RESULT_CANCELED to the caller. The close button, the back key and the page's goback
     * call all end up here.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 关闭对话框
     *
     * @param view
     */
    public void onCloseButtonClick(View view) {
        this.onBackPressed();
    }

    /**
     * Result code 2 with no data; giveReward also uses 2, but it adds a rewards extra.
     */
    public void onFreegetButtonClick(View view) {
        setResult(2);
        finish();
    }

    /**
     * Back is consumed here, so the WebView never steps back through its own history; back always
     * closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class AppChromeClient extends WebChromeClient {

        /**
         * Replaces the default alert with a dialog that cannot be cancelled and whose key listener
         * swallows every key, so only its button closes it. result.confirm() runs right after
         * show, so the page's script resumes without waiting for the tap. Returning true tells
         * WebView the alert was handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            Log.d(TAG, "onJsAlert:message=" + message);
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            //显示自己的提示框
            String title = "提示";
            String confirm = "确定";

            Resources resources = AppWebView.this.getResources();
            Configuration configuration = resources.getConfiguration();

            if (!configuration.locale.getLanguage().equalsIgnoreCase("zh")) {
                title = "Tips";
                confirm = "confirm";
            }
            builder.setTitle(title).setMessage(message).setPositiveButton(confirm, null);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override

                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    Log.v("onJsAlert", "keyCode==" + keyCode
                            + "event=" + event);

                    return true;

                }

            });

            // 禁止响应按back键的事件
            builder.setCancelable(false);

            builder.create().show();
            result.confirm();

            return true;

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            super.onReceivedTitle(view, title);
            Log.d(TAG, "onReceivedTitle:title=" + title);

            //如果上级页面未设置标题，那么以web页面的标题为准
            Intent intent = AppWebView.this.getIntent();
            String passViewTitle = intent.getStringExtra("title");
            TextView tvTitle = AppWebView.this.findViewById(AppWebView.this.getResources().getIdentifier("dialog_title", "id", view.getContext().getPackageName()));
            // The title extra is read again on every title event, so the page's title shows only
            // when the caller passed no title.
            if (passViewTitle == null || passViewTitle.length() == 0) {
                tvTitle.setText(title);
            }
        }

        // For Android  >= 5.0
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Stores the callback and opens the image picker. Returning true tells WebView the
            // callback will be answered, and onActivityResult does that. A second request replaces
            // any callback still stored.
            Log.d(TAG, "onShowFileChooser");
            AppWebView.this.fileChooserCallback = filePathCallback;
            AppWebView.this.openFileChooser();
            return true;
        }
    }

    ;

    /**
     * 打开文件浏览器选择图片
     */
    public void openFileChooser() {
        // Only images are offered, whatever accept types the page asked for, and
        // FILECHOOSER_PICTURE routes the answer back to onActivityResult.
        Intent intent;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        intent = Intent.createChooser(i, "Choose");
        this.startActivityForResult(intent, FILECHOOSER_PICTURE);
    }

    public class AppWebViewClient extends WebViewClient {
        /**
         * Set to 1 by onReceivedError and reset to 0 by each link check in
         * shouldOverrideUrlLoading; while it is 1, onPageFinished leaves the loader alone.
         */
        public int loadErrorState = 0;//加载发生错误的标记，0，没有错误

        public WebView pageWebView;

        public AppWebViewClient(WebView webView) {
            this.pageWebView = webView;
        }

        /**
         * Every certificate error cancels the load. On Lollipop and later, mixed HTTP content is
         * also blocked for the rest of this WebView's life.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //不加载混合模式的https和http
                pageWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            handler.cancel();//证书无效时不加载
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The loader is hidden only once and the field is then nulled, so later loads or
            // errors never show it or touch it again.
            if (loadErrorState == 0 && loadingView != null) {
                loadingView.setVisibility(View.GONE);
                loadingView = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            loadErrorState = 1;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                loadingView = null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Called only for navigations the page starts, not for the first loadUrl. For example,
            // if linkUrl's host is h, an https link on h returns false and loads here. A link to
            // another host, or a tel: link, goes to another app through ACTION_VIEW. If no app
            // accepts it, the catch returns false and the WebView tries to load it itself.
            loadErrorState = 0;
            // Only the link's own host stays in this view, which holds the JS bridge.
            if ((url.startsWith("http:") || url.startsWith("https:"))
                    && TextUtils.equals(Uri.parse(getIntent().getStringExtra("linkUrl")).getHost(), Uri.parse(url).getHost())) {
                return false;
            }
            // Otherwise allow the OS to handle it
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AppWebView.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    ;

    /**
     * Asks before handing a download URL to another app. Only one dialog exists at a time: while
     * confirmDialog is non-null, a new request only replaces downloadUrl, so confirming downloads
     * the latest URL.
     */
    public class DownloadHandler implements DownloadListener {
        public String downloadUrl;
        public Dialog confirmDialog;

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            showDownloadConfirm(url);
        }

        public final void showDownloadConfirm(String url) {
            this.downloadUrl = url;
            if (confirmDialog == null) {
                String title = "提示";
                String msg = "确认下载吗？";
                String confirm = "确定";
                String cancel = "取消";

                Resources resources = AppWebView.this.getResources();
                Configuration configuration = resources.getConfiguration();

                if (!configuration.locale.getLanguage().equalsIgnoreCase("zh")) {
                    title = "Tips";
                    msg = "Confirm the download?";
                    confirm = "confirm";
                    cancel = "cancle";
                }
                confirmDialog = new AlertDialog.Builder(AppWebView.this).setTitle(title).setMessage(msg)
                        .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload(downloadUrl);
                                confirmDialog = null;
                            }
                        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog = null;
                            }
                        }).show();
                // Taps outside the dialog do not close it; only its buttons clear confirmDialog.
                confirmDialog.setCanceledOnTouchOutside(false);
            }
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW; if none does, the exception is only
         * logged.
         */
        public void startDownload(String url) {
            try {
                AppWebView.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Log.d(TAG, "startDownload: " + e);
            }
        }
    }


    //js 桥接
    public final class JsBridge {

        /**
         * Bridge methods are called by page JavaScript on a thread owned by WebView. num is passed
         * on unchanged as the rewards extra, with result code 2, and the activity finishes.
         */
        @JavascriptInterface
        public void giveReward(String num) {
            Intent data = new Intent();
            data.putExtra("rewards", num);
            AppWebView.this.setResult(2, data);
            AppWebView.this.finish();
        }

        /**
         * Same as pressing back: RESULT_CANCELED, then finish.
         */
        @JavascriptInterface
        public void goback() {
            AppWebView.this.onBackPressed();
        }

        /**
         * Returns the target the page supplied in the jumpTo extra, with result code 3.
         */
        @JavascriptInterface
        public void jumpTo(String jumpTo) {
            Intent data = new Intent();
            data.putExtra("jumpTo", jumpTo);
            AppWebView.this.setResult(3, data);
            AppWebView.this.finish();
        }
    }
}

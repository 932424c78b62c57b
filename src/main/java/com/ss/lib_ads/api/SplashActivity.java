/*
 * Shows a full-screen splash ad from the MMAdSplash SDK and keeps the screen up until the ad is
 * dismissed or skipped, the retries run out, or a 40-second timeout fires. onCreate reads the ad
 * id and bottom icon from the intent, sizes the ad frame to the display, starts the first load and
 * begins a 390 ms progress tick through MessageHandler. The SDK listener sets adShown and forwards
 * each event to AdListenerHolder. An error sets retryPending, which updateProgress turns into a
 * fresh loadAd on a later even tick. Each exit path in this class goes through finishSplash, which
 * clears queued messages and finishes only once.
 */
package com.ss.lib_ads.api;

import ads.manager.AdListenerHolder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.ss.lib_ads.R;
import com.ss.lib_ads.utils.AdLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

public class SplashActivity extends FragmentActivity {
    /**
     * Set true by the show, dismiss and skip callbacks; updateProgress reads it to decide whether
     * reaching 100 also cancels the timeout.
     */
    private boolean adShown = false;
    /**
     * Passed to the SDK as splashAdTimeOut, separate from the 40,000 ms timeout message that
     * onCreate queues for the whole activity.
     */
    private int adTimeoutMillis = 8_000;
    private FrameLayout adContainer, adFrame;
    private Activity hostActivity;
    public ViewGroup.LayoutParams layoutParams;
    /**
     * Retries left after load errors: starting from 7, errors one to seven each queue a retry and
     * lower it, ending at 0, and the eighth error finishes the activity.
     */
    private int retryCount = 7;
    private MMAdSplash splashAd;

    /**
     * Creates the SDK object only on the first call, so retries reuse the same MMAdSplash, then
     * starts an asynchronous load; the returned adShown reflects only callbacks that have already
     * arrived.
     */
    private boolean loadAd() {
        AdLog.i(logTag, "SplashActivity mAdId:" + adId);
        if (splashAd == null) {
            AdLog.i(logTag, "SplashActivity new ATSplashAd mAdId=" + adId);
            splashAd = new MMAdSplash(this, adId);
            splashAd.onCreate();
        }
        loadSplashAd();
        return adShown;
    }

    /**
     * Builds a fixed 1080x1920 config with deeplinks enabled and gives the SDK this activity and
     * the R.id.fl frame to render into; the listener below is the only place adShown and
     * retryPending become true.
     */
    public void loadSplashAd() {
        MMAdConfig config = new MMAdConfig();
        config.supportDeeplink = true;
        config.imageHeight = 1920;
        config.imageWidth = 1080;
        config.viewWidth = 1080;
        config.viewHeight = 1920;
        config.splashAdTimeOut = adTimeoutMillis;
        config.setSplashActivity(this);
        config.setSplashContainer(findViewById(R.id.fl));
        splashAd.load(config, new MMAdSplash.SplashAdInteractionListener() {
            @Override
            public void onAdClicked() {
                AdListenerHolder.getInstance().notifyClick();
            }

            @Override
            public void onAdDismissed() {
                adShown = true;
                AdLog.i(logTag, "SplashActivity onAdDismiss");
                AdListenerHolder.getInstance().notifyDismiss();
                finishSplash();
            }

            @Override
            public void onAdShow() {
                AdLog.d(logTag, "SplashActivity onAdShow");
                adShown = true;
                updateProgress(99);
                AdListenerHolder.getInstance().notifyValue(0.0);
            }

            @Override
            public void onAdSkip() {
                adShown = true;
                AdLog.i(logTag, "SplashActivity onSplashAdSkip");
                AdListenerHolder.getInstance().notifySkip();
                finishSplash();
            }

            @Override
            public void onError(MMAdError e) {
                AdLog.i(logTag, "SplashActivity this.mRetry:" + retryCount);
                // The first argument tells listeners whether a retry will follow this error.
                AdListenerHolder.getInstance().notifyResult(retryCount > 0, e.toString());
                if (retryCount > 0) {
                    // The reload is not started here; updateProgress picks up this flag on the
                    // next even tick, so a retry waits at most two ticks.
                    retryPending = true;
                    retryCount--;
                } else {
                    finishSplash();
                }
            }
        });
    }

    private boolean retryPending = false;

    /**
     * Static and bound to the main looper; it carries only the 80 ms posts that hide the progress
     * bar or start a retry, so finishSplash does not cancel them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String logTag = "SplashActivity";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdLog.d(logTag, "SplashActivity onCreate");
        setContentView(R.layout.activity_splash_kuaichuan);
        hostActivity = this;

        adContainer = findViewById(R.id.fl);
        progressText = findViewById(R.id.progressTv);
        progress = findViewById(R.id.progress);
        progressLay = findViewById(R.id.progressLay);
        View appLogoView = findViewById(R.id.appLogo);
        ImageView bottomIconView = findViewById(R.id.bottomIcon);
        Intent intent = getIntent();
        adId = intent.getStringExtra("adId");
        slotName = intent.getStringExtra("adType");
        // A missing extra gives -1, which hides the logo area; any non-negative resource id is
        // shown as the bottom icon and reveals the logo.
        int bottomIcon = intent.getIntExtra("bottomIcon", -1);
        if (bottomIcon >= 0) {
            bottomIconView.setImageResource(bottomIcon);
            appLogoView.setVisibility(View.VISIBLE);
        } else {
            appLogoView.setVisibility(View.GONE);
        }

        adFrame = findViewById(R.id.fl);
        // The frame's own LayoutParams object is edited in place to the full display size and is
        // also exposed through the public layoutParams field.
        ViewGroup.LayoutParams params = adFrame.getLayoutParams();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AdLog.i(logTag, "ORIENTATION_LANDSCAPE");
            // Landscape also locks the orientation to sensor landscape and hides the logo.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = getResources().getDisplayMetrics().heightPixels;
            appLogoView.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdLog.i(logTag, "ORIENTATION_PORTRAIT");
            params.width = getResources().getDisplayMetrics().widthPixels;
            if (bottomIcon >= 0) {
                params.height = getResources().getDisplayMetrics().heightPixels;
            } else {
                params.height = getResources().getDisplayMetrics().heightPixels;
            }
        }
        layoutParams = params;
        AdLog.i(logTag, "SplashActivity mLayoutParams.width=" + layoutParams.width + ",mLayoutParams.height=" + layoutParams.height);
        // 加载广告
        boolean shown = loadAd();
        // Starts the 390 ms progress tick and the 40,000 ms overall timeout; 100 ticks take about
        // 39,000 ms, so the bar nears 100 just before the timeout fires.
        if (!shown) {
            messageHandler.sendEmptyMessageDelayed(1002, 390);
            messageHandler.sendEmptyMessageDelayed(1000, 40_000);
        }
    }

    private String adId;
    private String slotName;
    public PopupWindow popupWindow;
    /**
     * 显示进度条
     */
    public RelativeLayout progressLay;
    /**
     * 进度提示
     */
    public TextView progressText;
    /**
     * 进度条
     */
    public ProgressBar progress;
    /**
     * 当前进度
     */
    public int currentProgress;

    /**
     * 更新进度
     */
    public final void updateProgress(int previousProgress) {
        // Each call sets currentProgress to the argument plus one and, below 100, queues the next
        // 1002 tick; MessageHandler passes currentProgress back in, so the bar climbs by one every
        // 390 ms. A closing activity or missing progress views stop the ticking, because nothing
        // further is scheduled.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (progressText == null
                || this.progress == null
                || this.progressLay == null) {
            return;
        }
        currentProgress = previousProgress + 1;
        AdLog.d(logTag, "SplashActivity updateProgress = " + currentProgress);
        // Reaching 100 ends the ticking and, once an ad has shown, clears the timeout as well;
        // onAdShow jumps here at once by passing 99.
        if (currentProgress >= 100) {
            progressText.setText("加载中..." + currentProgress + "%");
            this.progress.setProgress(currentProgress);
            mainHandler.postDelayed(new HideProgressRunnable(), 80);
            // This removes the pending 1000 timeout too, so after an ad shows only dismiss or skip
            // finishes the activity; with no ad shown the timeout still finishes it.
            if (adShown) {
                messageHandler.removeCallbacksAndMessages(null);
            }
            return;
        }
        if (retryPending) {
            // Retries only on even values: an error seen at 37 waits for the tick that makes 38,
            // and the reload then starts 80 ms later.
            if (currentProgress % 2 == 0) {
                retryPending = false;
                // 加载广告
                mainHandler.postDelayed(new TriggerAdRunnable(), 80);
            }
        }
        progressLay.setVisibility(View.VISIBLE);
        progressText.setText("加载中" + currentProgress + "%");
        this.progress.setProgress(currentProgress);
        messageHandler.sendEmptyMessageDelayed(1002, 390);
    }

    /**
     * Hides the progress area 80 ms after the bar reaches 100, unless the activity is already
     * closing.
     */
    public class HideProgressRunnable implements Runnable {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (progressLay != null) {
                AdLog.d(logTag, "SplashActivity 隐藏进度条");
                progressLay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs a retry through loadAd, which reuses the existing MMAdSplash and loads again.
     */
    public class TriggerAdRunnable implements Runnable {
        @Override
        public void run() {
            loadAd();
        }
    }

    /**
     * Left empty so the back key cannot leave the splash; within this class the activity ends only
     * through finishSplash.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 处理消息
     */
    public final MessageHandler messageHandler = new MessageHandler();

    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AdLog.d(logTag, "SplashActivity handleMsg msg.what = " + msg.what);
            // 1002 is the progress tick and 1000 the overall timeout; other codes are only logged.
            if (msg.what == 1002) {
                updateProgress(currentProgress);
            } else if (msg.what == 1000) {
                AdLog.d(logTag, "SplashActivity 已超时，跳到主页面");
                finishSplash();
            }
        }
    }

    /**
     * Guards finish so it runs at most once, even when dismiss, skip, the final error and the
     * timeout overlap.
     */
    public boolean finished = false;

    public void finishSplash() {
        // Clearing comes first so pending ticks and the timeout stop on every call, including
        // repeated ones.
        messageHandler.removeCallbacksAndMessages(null);
        if (!finished) {
            finished = true;
            finish();
        }
    }
}

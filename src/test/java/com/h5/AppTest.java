/*
 * Drives App start-up against the privacy-consent flag. setUp undoes static state left by earlier
 * tests: it clears the PrefStore cache, removes the pending ad-init retry task, resets the ad flag
 * and the 500 ms starting delay, and clears the UMConfigure flags. startApp builds an App by hand
 * and calls attachBaseContext before onCreate, the order the framework uses. The tests check that
 * without consent only pre-init runs and the ad init keeps retrying with a growing delay, that
 * consent lets a retry finish and stops the retries, and that the lifecycle counts started
 * activities.
 */
package com.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.h5.activity.LaunchActivity;
import com.h5.activity.MainActivity;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import ads.manager.AdsManager;
import app.log.AppHelper;
import app.log.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The shadow of the main looper lets each test advance simulated time so the posted retry task
     * runs.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        // Static state left by earlier tests; the app's own retry task is started again below.
        PrefStore.cache.clear();
        App.handler.removeCallbacks(App.initRetryTask);
        App.adInitialized = false;
        App.initDelay = 500;
        UMConfigure.preInitialized = false;
        UMConfigure.initialized = false;
    }

    private static void startApp() {
        App app = new App();
        app.attachBaseContext(RuntimeEnvironment.getApplication());
        app.onCreate();
    }

    @Test
    public void adInitWaitsForPrivacyThenRuns() {
        startApp();
        assertEquals("xiaomi", App.getChannel());
        assertTrue(UMConfigure.preInitialized);
        assertFalse(UMConfigure.initialized);
        assertEquals("app_umeng_key", UMConfigure.appKey);

        // Without consent, two seconds of retries leave ads uninitialised while the delay grows
        // past 600 ms from its 500 ms start.
        looper.idleFor(Duration.ofSeconds(2));
        assertFalse(App.isAdInitialized());
        assertTrue(App.getInitDelay() > 600);

        // Once consent is stored, the next retry within two seconds initialises ads; afterwards
        // the delay stays fixed over ten more seconds, so no further retry is scheduled.
        PrefStore.getDefault().commitBoolean("isAgreePrivacy", true);
        looper.idleFor(Duration.ofSeconds(2));
        assertTrue(App.isAdInitialized());
        assertTrue(AdsManager.getInstance().isInitialized());
        long delay = App.getInitDelay();
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(delay, App.getInitDelay());
    }

    @Test
    public void agreedStartInitsAnalyticsAndAds() {
        // With consent stored before start, onCreate does the full analytics init instead of
        // pre-init, and ads are ready after the initial 500 ms delay.
        PrefStore.getDefault().commitBoolean("isAgreePrivacy", true);
        startApp();
        assertTrue(UMConfigure.initialized);
        assertFalse(UMConfigure.preInitialized);
        assertEquals("xiaomi", UMConfigure.channel);
        looper.idleFor(Duration.ofMillis(500));
        assertTrue(App.isAdInitialized());
    }

    @Test
    public void lifecycleCountsForegroundAndEnablesWhileGameResumed() {
        // The application Robolectric creates from the manifest is the App, so the cast holds and
        // its counter can be read.
        App app = (App) RuntimeEnvironment.getApplication();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Each activity that completes setup adds one to activeCount and each stop removes one;
        // AppHelper is enabled only while the main activity is resumed.
        assertEquals(1, app.activeCount);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, app.activeCount);
        assertTrue(AppHelper.isEnabled());
        main.pause().stop();
        assertFalse(AppHelper.isEnabled());
        launch.pause().stop();
        assertEquals(0, app.activeCount);
    }
}

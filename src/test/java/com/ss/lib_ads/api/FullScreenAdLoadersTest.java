/*
 * Drives the interstitial controller and the reward loader on Robolectric's paused main looper,
 * stepping it by hand so each test decides which queued SDK answers run before it changes a loader
 * or asserts. Every listener is a dynamic proxy that appends its calls to one shared event list,
 * and the tests assert on those exact strings. Private fields are swapped or read by reflection,
 * either to steer the next load or to reach the listener that the SDK ad holds.
 */
package com.ss.lib_ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ads.manager.AdFullListener;
import ads.manager.AdInteractListener;

/** The interstitial and reward loaders; the SDK's failures are given by a loader with no tag id or a call on the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdLoadersTest {
    /**
     * One entry per listener call, cleared only where a test does so. JUnit builds a new instance
     * for each test method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final RewardVideoAdLoader reward = new RewardVideoAdLoader();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // The handler answers null for every method. That suits listener methods that return void
        // or an object; a method with a primitive result type would make the proxy throw.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            // Only the first argument is kept, so an onAdEarn call with a reward of zero is logged
            // as "onAdEarn:0.0".
            events.add(args == null ? m.getName() : m.getName() + ":" + args[0]);
            return null;
        });
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, so delayed posts
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closedInterstitialIsNotShownAgainWhenPreloadFails() throws Exception {
        InteractionAdController interstitial = new InteractionAdController();
        AdInteractListener listener = recorder(AdInteractListener.class);
        interstitial.showAd("interaction", "id", activity, 100, 100, listener);
        // Just one queued task runs here, which leaves the rest for after the loader swap below.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The SDK has no fill for the preload that starts once the ad is shown.
        Field loader = InteractionAdController.class.getDeclaredField("fullScreenLoader");
        loader.setAccessible(true);
        loader.set(interstitial, new MMAdFullScreenInterstitial(activity, ""));
        idle();
        // Drops the first show's calls so that the count below covers only the second showAd.
        events.clear();

        interstitial.showAd("interaction", "id", activity, 100, 100, listener);
        idle();
        // Nothing is shown again; a new load is asked for and its failure reported.
        assertEquals(1, events.size());
        assertTrue(events.toString(), events.get(0).startsWith("onAdNotice"));
    }

    @Test
    public void rewardShowErrorEndsTheShowAndReachesListener() throws Exception {
        reward.loadAd(activity, "id", false);
        idle();
        reward.showVideo("reward", "id", activity, recorder(AdFullListener.class));
        assertTrue(reward.isShowing());
        // The SDK ad keeps its interaction listener in a private field. Calling onAdError on it
        // acts as the SDK would on a failed render.
        Field f = MMRewardVideoAd.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((MMRewardVideoAd.RewardVideoAdInteractionListener) f.get(reward.loadedAd))
                .onAdError(reward.loadedAd, new MMAdError(-3, "render"));

        assertFalse(reward.isShowing());
        // MMAdError has no equals, so the match goes through its toString: this error is logged as
        // "onAdNote:MMAdError{errorCode=-3, errorMessage=render}".
        assertTrue(events.toString(), events.contains("onAdNote:" + new MMAdError(-3, "render")));
    }

    @Test
    public void rewardIsShownOnceWhenReadyCheckReloads() {
        reward.loadAd(activity, "id", false);
        idle();
        assertTrue(reward.isReady());
        reward.showVideo("reward", "id", activity, recorder(AdFullListener.class));
        idle();

        // Counting the rewards, rather than only checking that one exists, catches a second reward
        // from the load that the ready check starts.
        assertEquals(events.toString(), 1, Collections.frequency(events, "onAdEarn:0.0"));
    }

    @Test
    public void failedRewardRequestIsNotShownByLaterLoad() {
        reward.showVideo("reward", "", activity, recorder(AdFullListener.class));
        idle();
        // The SDK fills a later load that the ready check starts.
        reward.rewardVideo = new MMAdRewardVideo(activity, "id");
        // The swap alone does not make the loader ready: the check returns false, and the load it
        // asks for finishes only when the looper runs.
        assertFalse(reward.isReady());
        idle();

        assertTrue(reward.isReady());
        assertFalse(reward.isShowing());
        // The ad loaded after the failed request stays ready and unshown, and no reward reaches
        // that request's listener.
        assertFalse(events.toString(), events.contains("onAdEarn:0.0"));
    }
}

/*
 * Covers two native ad loaders: prefetching through the Application context, serving cached ads at
 * once into views handed to the listener, ending refills once loads fail, and rebuilding a reused
 * view for a video ad. The main looper is paused and stepped one task at a time, so each test
 * controls which prefetch answers arrive before a view is asked for. Listeners are proxies that
 * log each onAdViewShown call and attach the given view to a container, so the assertions can
 * count children the way a screen would hold them.
 */
package com.ss.lib_ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.manager.AdViewListener;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ss.lib_ads.R;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    /**
     * Filled only by onAdViewShown calls, each logged as "shown:" followed by the call's second
     * argument.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept as a field so that tests can run single tasks and check whether the queue is empty.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Records each answer and puts a shown view into the given container, as a screen would. */
    private AdViewListener shower(ViewGroup container) {
        return (AdViewListener) Proxy.newProxyInstance(AdViewListener.class.getClassLoader(),
                new Class[]{AdViewListener.class}, (p, m, args) -> {
                    // Every other listener method is ignored and answered with null.
                    if (m.getName().equals("onAdViewShown")) {
                        events.add("shown:" + args[1]);
                        // A call with no view is still logged but leaves the container as it was.
                        if (args[0] != null) {
                            container.addView((View) args[0]);
                        }
                    }
                    return null;
                });
    }

    @Test
    public void prefetchFromApplicationServesCachedAdAtOnceInItsOwnView() {
        NativeAdLoader loader = new NativeAdLoader();
        NativeAdLoader2 loader2 = new NativeAdLoader2();
        loader.loadAd(app, "slot", 3);
        loader2.loadAd(app, "slot", 3);
        // The first prefetch of each answers; the others are still to come.
        looper.runOneTask();
        looper.runOneTask();
        FrameLayout first = new FrameLayout(activity), second = new FrameLayout(activity), first2 = new FrameLayout(activity);
        loader.getNativeAdView(activity, "app", "slot", shower(first));
        loader2.getNativeAdView(activity, "reward", "slot", shower(first2));
        // Each container already holds one child right after the call, with no looper step in
        // between, so the cached ad is served synchronously.
        assertEquals(1, first.getChildCount());
        assertEquals(1, first2.getChildCount());

        // The next ad goes into a second container while the first still shows its own.
        looper.idle();
        loader.getNativeAdView(activity, "app", "slot", shower(second));
        assertEquals(1, second.getChildCount());
        // The two views are distinct: the second request builds its own view instead of moving the
        // first one out of its container.
        assertNotSame(first.getChildAt(0), second.getChildAt(0));
    }

    @Test
    public void failedLoadsEndTheRefill() {
        NativeAdLoader loader = new NativeAdLoader();
        NativeAdLoader2 loader2 = new NativeAdLoader2();
        // The stand-in fails a load for an empty tag id; a prefetch from the application gets it too.
        loader.loadAd(app, "", 1);
        loader2.loadAd(app, "", 1);
        // Both prefetches fail here, so the loaders reach the view requests with nothing loaded.
        looper.idle();

        loader.getNativeAdView(activity, "app", "slot", shower(new FrameLayout(activity)));
        loader2.getNativeAdView(activity, "reward", "slot", shower(new FrameLayout(activity)));
        // Without a listener only the slot changes: the refill after the shown ad loads the empty
        // tag id, and fails as a lost network would.
        loader.getNativeAdView(activity, "app", "", null);
        loader2.getNativeAdView(activity, "reward", "", null);
        // Twenty single steps bound the work. A refill that kept queuing new loads after each
        // failure would leave the queue non-empty.
        for (int i = 0; i < 20; i++) {
            looper.runOneTask();
        }
        assertTrue("loads go on after a failure", looper.isIdle());
        // There are exactly two shown calls, each with an empty second argument. The refill
        // requests had no listener, so they log nothing.
        assertEquals("[shown:, shown:]", events.toString());
    }

    @Test
    public void videoAdReplacesTheVideoOfTheReusedView() throws Exception {
        NativeAdLoader loader = new NativeAdLoader();
        loader.getNativeAdView(activity, "app", "slot", null);
        // The overrides give a pattern type and a fresh View from each getVideoView call, so two
        // builds produce two distinct video views.
        MMFeedAd video = new MMFeedAd(activity, new AdInternalConfig(new MMAdConfig())) {
            @Override
            public int getPatternType() {
                return 5;
            }

            @Override
            public View getVideoView(Context context) {
                return new View(context);
            }
        };
        Method build = NativeAdLoader.class.getDeclaredMethod("buildAdView", MMFeedAd.class, AdViewListener.class);
        build.setAccessible(true);
        // The first build fills the view that the loader keeps and the second build reuses it. A
        // video container holding one child shows that the first video was replaced rather than
        // kept beside the new one.
        build.invoke(loader, video, null);
        View view = (View) build.invoke(loader, video, null);
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.view_video_container)).getChildCount());
    }
}

/*
 * Tests FeedAdManager and FeedAdManager2, which load feed ads through MMAdFeed and show them in a
 * container view inside an activity. Ad events reach a dynamic proxy for AdEventListener, which
 * records each call as the method name or as "name:firstArg". The tests then count events by those
 * strings. One test builds the manager's own anonymous load listener by reflection to feed it an
 * empty answer, and another checks that runOnMainThread moves work from a worker thread onto the
 * main looper.
 */
package com.ss.lib_ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ss.lib_ads.R;
import com.ss.lib_ads.enums.SizeType;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ads.manager.AdEventListener;

@RunWith(RobolectricTestRunner.class)
public class FeedAdManagerTest {
    /**
     * Events are kept in call order, and the tests count them with Collections.frequency.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    /**
     * The handler returns null for every method, which only suits methods that return void or an
     * object type; a primitive return type would make the call throw when null is unboxed.
     */
    private final AdEventListener listener = (AdEventListener) Proxy.newProxyInstance(
            AdEventListener.class.getClassLoader(), new Class[]{AdEventListener.class}, (p, m, args) -> {
                events.add(args == null ? m.getName() : m.getName() + ":" + args[0]);
                return null;
            });

    @Before
    public void setUp() {
        // A plain AppCompatActivity hosts the ads; the managers need only an activity with a
        // content view.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        // 100 ms of looper time is enough for the posted load and show callbacks in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private FrameLayout container() {
        FrameLayout container = new FrameLayout(activity);
        // A fixed 400 by 300 size gives size-based ad layouts real dimensions to work from.
        activity.addContentView(container, new ViewGroup.LayoutParams(400, 300));
        return container;
    }

    /** The manager's own load listener, the one loadAds hands to the SDK. */
    private static MMAdFeed.FeedAdListener loadListener(FeedAdManager manager) throws Exception {
        // Tries FeedAdManager$1, $2 and so on in order, and builds the first one that implements
        // FeedAdListener through its constructor, which takes the enclosing manager. If none does,
        // Class.forName eventually throws ClassNotFoundException and the test fails. The new
        // object shares the manager, so its callbacks act on that manager's state.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(FeedAdManager.class.getName() + "$" + i);
            if (MMAdFeed.FeedAdListener.class.isAssignableFrom(type)) {
                Constructor<?> make = type.getDeclaredConstructor(FeedAdManager.class);
                make.setAccessible(true);
                return (MMAdFeed.FeedAdListener) make.newInstance(manager);
            }
        }
    }

    @Test
    public void screenWidthComesFromTheGivenContext() {
        // Both managers are given the application context here, not an activity.
        new FeedAdManager().loadAd(activity.getApplication(), "tag", 0, 0);
        new FeedAdManager2().loadAd(activity.getApplication(), "tag", 0, 0);
        idle();
        // A first show in pixel size, before any activity is stored.
        FrameLayout container = container();
        // A show in pixel size with a width of 540 returns the given container itself.
        assertSame(container, new FeedAdManager().showAdWithPercent(activity, SizeType.Pixel, "feed", "tag",
                container, 540, 0, false, listener));
        assertSame(container, new FeedAdManager2().showExpressAd(activity, SizeType.Pixel, "feed", "tag",
                container, 540, 0, false, listener));
    }

    @Test
    public void feedLoadsReachTheScreen() throws Exception {
        FeedAdManager manager = new FeedAdManager();
        FrameLayout container = container();
        // A show that finds the queue empty while a preload is in flight gets the preloaded ad.
        manager.loadAd(activity, "tag", 0, 0);
        // The show comes before the preload has answered.
        manager.showAdWithPercent(activity, SizeType.Percent, "feed", "tag", container, 100, 0, false, listener);
        idle();
        // The title view inside the container shows that an ad was laid out there.
        assertNotNull(container.findViewById(R.id.xiaomi_insert_title));

        // An empty answer ends its load, so the next request is made: three loads answer.
        manager.loadAd(activity, "tag", 0, 0);
        // The empty list is delivered straight to the listener, with no SDK call in between.
        loadListener(manager).onFeedAdLoaded(Collections.emptyList());
        manager.loadAd(activity, "tag", 0, 0);
        idle();
        // events.toString() is the failure message, so a wrong count prints every recorded event.
        assertEquals(events.toString(), 3, Collections.frequency(events, "onAdTimeout"));
    }

    @Test
    public void templatePreloadInFlightIsShownAndLeavesNoConfig() {
        FeedAdManager2 manager = new FeedAdManager2();
        FrameLayout container = container();
        manager.showExpressAd(activity, SizeType.Percent, "feed", "tag", container, 100, 0, false, listener);
        idle();
        // The cache is empty, so the last ad is shown again and the preload's ad replaces it.
        manager.loadAd(activity, "tag", 0, 0);
        manager.showExpressAd(activity, SizeType.Percent, "feed", "tag", container, 100, 0, false, listener);
        idle();
        // The revenue event's argument is a double, so it is recorded as "-10000.0"; it must
        // appear three times.
        assertEquals(events.toString(), 3, Collections.frequency(events, "onAdRevenue:-10000.0"));
        assertTrue(manager.adConfigs.isEmpty());
    }

    @Test
    public void showAfterCloseInSameActivityShowsCachedAd() {
        FeedAdManager manager = new FeedAdManager();
        // With a null container the manager builds its own root view and returns it.
        ViewGroup root = (ViewGroup) manager.showAdWithPercent(activity, SizeType.Percent, "feed", "tag", null, 100, 0, false, listener);
        idle();
        manager.close("closed");
        manager.loadAd(activity, "tag", 0, 0);
        idle();
        // After close and a new load in the same activity, showing again returns the same root,
        // visible again and holding an ad.
        assertSame(root, manager.showAdWithPercent(activity, SizeType.Percent, "feed", "tag", null, 100, 0, false, listener));
        assertEquals(View.VISIBLE, root.getVisibility());
        assertNotNull(root.findViewById(R.id.xiaomi_insert_title));

        FeedAdManager2 manager2 = new FeedAdManager2();
        ViewGroup root2 = (ViewGroup) manager2.showExpressAd(activity, SizeType.Percent, "feed", "tag", null, 100, 0, false, listener);
        idle();
        // FeedAdManager2 closes through stopWithReason instead of close.
        manager2.stopWithReason("closed");
        manager2.loadAd(activity, "tag", 0, 0);
        idle();
        assertSame(root2, manager2.showExpressAd(activity, SizeType.Percent, "feed", "tag", null, 100, 0, false, listener));
        assertEquals(View.VISIBLE, root2.getVisibility());
        // A single child shows that the cached ad replaced the earlier one instead of being added
        // beside it.
        assertEquals(1, root2.getChildCount());
    }

    @Test
    public void runOnMainThreadFromWorkerRunsOnMainLooper() throws Exception {
        // A one-element array lets the lambda record the thread it ran on.
        Thread[] ranOn = new Thread[1];
        Thread worker = new Thread(() -> FeedAdManager.runOnMainThread(() -> ranOn[0] = Thread.currentThread()));
        worker.start();
        // join() ensures the worker has posted its task before the main looper is idled.
        worker.join();
        // idle() runs the posted task, and it must run on the main looper's thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }
}

/*
 * Tests the splash flow: AdsManager starting SplashActivity, the activity's progress overlay, its
 * retries after failed loads, and its timeout when no ad answers. A proxy listener logs each
 * callback as its name, plus its first argument when there is one, and the tests assert on that
 * log. Time is advanced on the paused main looper with idleFor, so the delays the activity posts
 * run at fixed simulated times.
 */
package com.ss.lib_ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ss.lib_ads.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.manager.AdListenerHolder;
import ads.manager.AdRewardListener;
import ads.manager.AdsManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final List<String> events = new ArrayList<>();
    private AdRewardListener listener;

    @Before
    public void setUp() {
        // The manager is set up with the application before each test, and the tasks it queues are
        // run before the test starts.
        AdsManager.getInstance().initAds(RuntimeEnvironment.getApplication(), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        listener = (AdRewardListener) Proxy.newProxyInstance(AdRewardListener.class.getClassLoader(),
                new Class[]{AdRewardListener.class}, (p, m, args) -> {
                    events.add(args == null ? m.getName() : m.getName() + ":" + args[0]);
                    return null;
                });
    }

    @Test
    public void showSplashStartsSplashActivityThatFinishesOnDismiss() {
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Robolectric records the started intent instead of launching it. The test reads the
        // intent back and builds the activity from it.
        AdsManager.getInstance().showSplash("splash", host, "", -1, true, listener);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, splash.progressLay.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup fl = splash.findViewById(R.id.fl);
        // The ad placed in the frame is a TextView showing the slot id that the manager holds for
        // "splash".
        assertEquals(AdsManager.getInstance().getSlotId("splash"), ((TextView) fl.getChildAt(0)).getText().toString());
        // After one idle the bar is full, yet the overlay stays up for another 100 ms before it is
        // hidden.
        assertEquals(100, splash.progress.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, splash.progressLay.getVisibility());
        assertFalse(splash.isFinishing());

        // The splash finishes within two more seconds. By then the listener has had the reward
        // value of zero and then the dismiss, in that order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertEquals("[onAdRewardValue:0.0, onAdDismiss]", events.toString());
    }

    @Test
    public void splashRetriesAfterErrorThenGivesUp() {
        // Set on the holder directly because this splash is started from a bare intent rather than
        // through showSplash.
        AdListenerHolder.getInstance().setListener(listener);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("adId", "");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(2, events.size());
        assertTrue(events.get(1), events.get(1).startsWith("onAdResult:true"));
        assertEquals(View.VISIBLE, splash.progressLay.getVisibility());
        // After one simulated second the label still reads 2%, so the overlay stays up while the
        // splash keeps trying.
        assertEquals("加载中2%", splash.progressText.getText().toString());
        assertFalse(splash.isFinishing());

        // Eight failed loads in all, then the splash ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The last of the eight callbacks starts with onAdResult:false, and only then is the
        // splash finishing.
        assertEquals(8, events.size());
        assertTrue(events.get(7), events.get(7).startsWith("onAdResult:false"));
        assertTrue(splash.isFinishing());
    }

    /** A splash whose ad load never answers, as a slow network leaves it. */
    public static class SlowSplashActivity extends SplashActivity {
        /**
         * With an empty body, no ad load starts from here, so nothing answers and only the timeout
         * can end the splash.
         */
        @Override
        public void loadSplashAd() {
        }
    }

    @Test
    public void splashWithNoAdFinishesAtTimeout() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlowSplashActivity.class).putExtra("adId", "id");
        // Only create() is called, not setup().
        SplashActivity splash = Robolectric.buildActivity(SlowSplashActivity.class, intent).create().get();
        // Created but not yet drawn, so no frame delays the ticks: 100 is reached at 39 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(39500));
        // The finish comes between 39.5 and 40.5 simulated seconds: a full bar alone does not end
        // the splash, and the next second does.
        assertEquals(100, splash.progress.getProgress());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
    }
}

/*
 * Exercises the ads manager singleton under Robolectric. setUp initialises the manager, drains the
 * main looper so the asynchronous SDK start-up has answered, and builds a fresh resumed activity.
 * Listener callbacks are captured through recorder, a dynamic proxy that appends each call to the
 * shared events list, so each test can check both which callbacks ran and in what order. Most ad
 * flows post their work to the main looper, so tests idle it fully, for a fixed span of simulated
 * time or one task at a time before asserting.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ss.lib_ads.R;
import com.ss.lib_ads.api.XiaomiAdPlatform;
import com.ss.lib_ads.enums.SizeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    /**
     * Callback log filled in call order by recorder proxies; assertions compare it to exact
     * strings such as "onAdProgress:0.0".
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private Activity activity;
    private AdsManager ads;

    /** A listener of the given type that records each call as "method" or "method:firstArg". */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type, List<String> events) {
        // The handler returns null for every method, so it only suits listener methods returning
        // void or a reference type; a primitive return would fail on unboxing. Only the first
        // argument is kept, formatted by string concatenation, so a float 0 is stored as "0.0".
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            events.add(args == null || args.length == 0 ? m.getName() : m.getName() + ":" + args[0]);
            return null;
        });
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager is a singleton, so each test works on the same object that setUp has just
        // initialised.
        ads = AdsManager.getInstance();
        assertTrue(ads.initAds(app, null, null));
        // Draining the looper here lets the posted SDK start-up finish, which is what makes
        // isSdkReady true; the init test shows it is false before the idle.
        shadowOf(Looper.getMainLooper()).idle();
        // setup() takes the activity through create, start and resume, so its android.R.id.content
        // frame exists for banners to attach to.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void initAdsFromJsonAndBundledConfig() {
        // The JSON literal "null" gives no configuration list, so init is rejected rather than
        // treated as the bundled default.
        assertFalse("no config", ads.initAds(app, "null", null));
        assertFalse("empty app key", ads.initAds(app,
                "[{\"platform\":\"xiaomi\",\"appId\":\"id\",\"appKey\":\"\",\"slots\":[]}]", null));

        // Valid JSON replaces the slot table: banner resolves to the id given, and reward, absent
        // from this entry, resolves to the empty string rather than null.
        assertTrue(ads.initAds(app, "[{\"platform\":\"xiaomi\",\"appId\":\"id\",\"appKey\":\"key\","
                + "\"slots\":[{\"slotName\":\"banner\",\"slotId\":\"json-banner\",\"extra\":2}]}]", null));
        assertEquals("json-banner", ads.getSlotId("banner"));
        assertEquals("", ads.getSlotId("reward"));

        // From the bundled asset, with the SDK init run again to see its answer.
        XiaomiAdPlatform.getInstance().initialized = false;
        List<String> init = new ArrayList<>();
        // Empty text falls back to the bundled asset; initAds returns true at once while the SDK
        // start stays pending until the looper runs.
        assertTrue(ads.initAds(app, "", recorder(AdCallback.class, init)));
        assertTrue(ads.isInitialized());
        assertFalse(ads.isSdkReady());
        shadowOf(Looper.getMainLooper()).idle();
        // The only callback the init listener receives is onClose, with no arguments.
        assertEquals(Arrays.asList("onClose"), init);
        assertTrue(ads.isSdkReady());
        // Every slot name used by the other tests must resolve to a non-empty id in the bundled
        // asset.
        for (String slot : new String[]{"banner", "interaction", "reward", "video", "splash"}) {
            assertFalse(slot, ads.getSlotId(slot).isEmpty());
        }
    }

    @Test
    public void missingSlotDoesNothingAndLoadSplashNotesIt() {
        // The child count is taken first so the test can prove no banner was attached for an
        // unknown slot.
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        AdEventListener eventListener = recorder(AdEventListener.class, events);
        assertNull(ads.getNativeView("none", activity, null, 100, -1, recorder(AdProgressListener.class, events)));
        assertNull(ads.createView("none", activity, SizeType.Percent, null, 100, 0, false, eventListener));
        assertFalse(ads.tryShowInterstitial("none", activity, 100, 100, recorder(AdInteractListener.class, events)));
        ads.loadSlot("none", activity, recorder(AdViewListener.class, events));
        ads.showSplash("none", activity, "", -1, true, recorder(AdRewardListener.class, events));
        assertFalse(ads.loadSplash("none", activity, recorder(AdFullListener.class, events)));
        // Five seconds of simulated time lets any delayed work, such as a splash timeout, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Of the six calls on the unknown slot, only loadSplash reports anything, and it reports
        // exactly one onAdNote; the others return null or false, or do nothing, silently.
        assertEquals(Arrays.asList("onAdNote:找不到广告位"), events);
        assertEquals(children, content.getChildCount());
        // No activity start was requested, so showSplash with an unknown slot never launches a
        // splash screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void getNativeViewPutsBannerInActivity() {
        // With a null container the banner is added directly under the activity's content frame.
        View banner = ads.getNativeView("banner", activity, null, 100, -1, recorder(AdProgressListener.class, events));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(banner);
        assertTrue(banner.getParent() == activity.findViewById(android.R.id.content));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The slot id is rendered two levels down: the banner's first child is a group whose first
        // child is the TextView.
        TextView ad = (TextView) ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(0);
        assertEquals(ads.getSlotId("banner"), ad.getText().toString());
        // After the idle, progress has been reported exactly once, as 0.0, and nothing else has
        // reached the listener.
        assertEquals(Arrays.asList("onAdProgress:0.0"), events);
    }

    @Test
    public void getNativeViewAgainOnSameActivityKeepsOneBanner() {
        View banner = ads.getNativeView("banner", activity, null, 100, -1, recorder(AdProgressListener.class, events));
        shadowOf(Looper.getMainLooper()).idle();
        // A second request for the same slot and activity returns the identical view object
        // instead of creating another.
        assertTrue(banner == ads.getNativeView("banner", activity, null, 100, -1, recorder(AdProgressListener.class, events)));
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the banner nor its inner group gained a child, so the repeated request did not
        // stack a second ad.
        assertEquals(1, ((ViewGroup) banner).getChildCount());
        assertEquals(1, ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildCount());
    }

    @Test
    public void createViewFillsNativeInsert() {
        // A sized container is attached to the activity first; createView fills it and returns
        // that same container rather than a new view.
        FrameLayout container = new FrameLayout(activity);
        activity.addContentView(container, new ViewGroup.LayoutParams(400, 300));
        View view = ads.createView("video", (Activity) activity, SizeType.Percent, container, 100, 0, false,
                recorder(AdEventListener.class, events));
        // 100 ms of simulated time is enough for the posted fill work that writes the title, image
        // and action views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(view == container);
        TextView title = container.findViewById(R.id.xiaomi_insert_title);
        assertTrue(title.getText().toString().contains(ads.getSlotId("video")));
        assertNotNull(container.findViewById(R.id.xiaomi_insert_img));
        assertEquals("查看更多", ((TextView) container.findViewById(R.id.xiaomi_insert_action)).getText().toString());
        // The log is passed as the failure message so a missing revenue callback shows everything
        // that did arrive.
        assertTrue(events.toString(), events.contains("onAdRevenue:-10000.0"));
    }

    @Test
    public void loadSlotHandsNativeViewToListener() {
        // A one-element array lets the lambda hand the shown view out, since a lambda may only
        // capture effectively final locals.
        View[] shown = new View[1];
        AdViewListener recording = recorder(AdViewListener.class, events);
        // The wrapping proxy captures the view from onAdViewShown and then forwards every call to
        // the recorder, so the log still holds all callbacks.
        ads.loadSlot("reward", activity, (AdViewListener) Proxy.newProxyInstance(AdViewListener.class.getClassLoader(),
                new Class[]{AdViewListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onAdViewShown")) {
                        shown[0] = (View) args[0];
                    }
                    return m.invoke(recording, args);
                }));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(events.toString(), shown[0]);
        // onAdViewShown must come first; it is recorded with the view's toString, so the same
        // object is compared.
        assertEquals("onAdViewShown:" + shown[0], events.get(0));
        TextView title = shown[0].findViewById(R.id.xiaomi_insert_title);
        assertTrue(title.getText().toString().contains(ads.getSlotId("reward")));
        // The impression and a click on the action reach the listener.
        assertTrue(events.toString(), events.contains("onAdValue:0.0"));
        // Clicking the action view is reported to the listener, and as the most recent callback it
        // is the log's last entry.
        shown[0].findViewById(R.id.xiaomi_insert_action).performClick();
        assertEquals("onAdReady", events.get(events.size() - 1));
    }

    @Test
    public void tryShowInterstitialDrivesListener() {
        // The call returns true for a configured slot; the load and show then run as posted looper
        // tasks.
        assertTrue(ads.tryShowInterstitial("interaction", activity, 100, 100, recorder(AdInteractListener.class, events)));
        // The load answers and the ad goes on screen; it counts as shown until it closes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(ads.isSlotReady("interaction"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.isSlotReady("interaction"));

        // The reward value callback must arrive before playback starts.
        assertTrue(events.toString(), events.indexOf("onAdReward:0.0") >= 0);
        assertTrue(events.toString(), events.indexOf("onAdPlay") > events.indexOf("onAdReward:0.0"));
    }

    @Test
    public void interstitialAskedWhileLoadingShowsToLatestListener() {
        List<String> first = new ArrayList<>();
        // The final true argument starts a load; the try made while that load is pending returns
        // false, yet it becomes the listener that receives the reward and play callbacks.
        ads.showInterstitial("interaction", activity, 100, 100, recorder(AdInteractListener.class, first), true);
        assertFalse(ads.tryShowInterstitial("interaction", activity, 100, 100, recorder(AdInteractListener.class, events)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(events.toString(), events.contains("onAdReward:0.0") && events.contains("onAdPlay"));
        // The first listener gets no reward callback, so the later request replaced it rather than
        // both being notified.
        assertFalse(first.toString(), first.contains("onAdReward:0.0"));
    }

    @Test
    public void loadSplashRewardDrivesListener() {
        // The reward slot loads as a full-screen ad; after the idle, the four callbacks from
        // onAdEarn onward must arrive consecutively in this exact order.
        assertTrue(ads.loadSplash("reward", activity, recorder(AdFullListener.class, events)));
        shadowOf(Looper.getMainLooper()).idle();

        int shown = events.indexOf("onAdEarn:0.0");
        assertTrue(events.toString(), shown >= 0);
        assertEquals(Arrays.asList("onAdEarn:0.0", "onAdOpen", "onAdFinish", "onAdClosed"),
                events.subList(shown, shown + 4));
    }
}

/*
 * Drives timed ad slots from a one-second tick on a Handler. addSlot stores a slot under its type
 * with a first due time on an internal clock, elapsedMillis. Once posted, refreshTask re-posts
 * itself every second, advances that clock only while AppHelper.isEnabled, fires slots that are
 * due and reschedules them with a growing delay. The only type the switch acts on requests a
 * banner, and that request is gated by bannerShowing and lastCloseTime, which bannerListener
 * updates from the banner's callbacks.
 */
package app.ads;

import app.log.AppHelper;

import ads.manager.AdProgressListener;
import ads.manager.AdsManager;

import android.app.Activity;
import android.os.Handler;

import com.ss.lib_ads.utils.AdLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BannerAds {

    /**
     * The no-argument constructor binds to the looper of the thread that initializes this class.
     */
    public static Handler handler = new Handler();
    public static HashMap<String, AdSlot> slots = new HashMap<>();

    /**
     * A virtual clock in milliseconds that moves only on enabled ticks, so time spent disabled
     * does not bring slots closer to being due.
     */
    public static long elapsedMillis = 0;

    public static boolean bannerFlag =false;

    /**
     * A count of -1 means unlimited firings; any other value is the number of firings left. After
     * each firing, delay grows by step up to maxDelay.
     */
    public static class AdSlot {
        public String type;
        public int count;
        public long delay;
        public long maxDelay;
        public long nextTime;
        public long step;
    }

    public static void addSlot(AdSlot config, long millis) {
        // A zero maxDelay pins the cap to the starting delay. With delay 5000, step 1000 and
        // maxDelay 8000, the gaps are 6000, 7000, 8000, 8000.
        if (config.maxDelay == 0) {
            config.maxDelay = config.delay;
        }
        if (millis == 0) {
            config.nextTime = elapsedMillis;
        } else {
            config.nextTime = elapsedMillis + millis;
        }
        // Uses the same lock as refreshTask's iteration, and a slot with an existing type replaces
        // the earlier one.
        synchronized (slots) {
            slots.put(config.type, config);
        }
    }

    public static Activity activity = null;

    public static Activity getActivity() {
        return activity;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static HashMap<String, AdSlot> getSlots() {
        return slots;
    }

    public static Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            // Disabled ticks neither advance the clock nor fire slots, but they keep the loop
            // running.
            if(!AppHelper.isEnabled()){
                getHandler().postDelayed(this,1000);
                return;
            }
            elapsedMillis += 1000;
            synchronized (getSlots()) {
                Iterator<Map.Entry<String, AdSlot>> iterator = getSlots().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, AdSlot> entry = iterator.next();
                    AdSlot slot = entry.getValue();
                    if (elapsedMillis >= slot.nextTime) {
                        // Time up, try to show this ad.
                        switch (slot.type) { // asb 每3分钟开启一次banner
                            case "asb":{
                                AdLog.log("banner "+bannerShowing+","+bannerFlag);
                                if(!bannerShowing){
                                    long now = new Date().getTime();
                                    // lastCloseTime is wall-clock milliseconds; 0 means no close
                                    // since the last show, so the banner is requested at once.
                                    if(lastCloseTime==0||(now - lastCloseTime) >= 180*1000){//3分钟
                                        AdsManager.getInstance().getNativeView("banner", getActivity(), null, 100, -1, bannerListener);
                                    }
                                }
                                break;
                            }
                        }
                        // Grow the delay, set the next time and count down
                        slot.delay += slot.step;
                        // The delay grows before the next time is set, so the first gap after a
                        // firing is delay plus step.
                        if (slot.delay > slot.maxDelay) {
                            slot.delay = slot.maxDelay;
                        }
                        slot.nextTime = elapsedMillis + slot.delay;
                        if (slot.count != -1) {
                            slot.count--;
                        }
                    }
                    // The slot is removed once its countdown reaches zero.
                    if (slot.count == 0) {
                        iterator.remove();
                    }
                }
            }

            getHandler().postDelayed(this, 1000);
        }
    };

    public static long lastCloseTime=0;
    public static boolean bannerShowing = false;

    public static AdProgressListener bannerListener = new AdProgressListener() {
        @Override
        public void onAdStart() {

        }

        @Override
        public void onAdProgress(double progress) {
            bannerShowing = true;
            lastCloseTime = 0;
            AdLog.log("banner onShow");
        }

        @Override
        public void onAdFailed(String msg) {
            // A failure clears the flag without recording a close time, so the next due tick
            // retries without the three-minute wait.
            bannerShowing =false;
            AdLog.log("banner OnShowFailed:" + msg);

        }

        @Override
        public void onAdMessage(String message) {
            // Starts the three-minute wait that the asb case checks before requesting another
            // banner.
            lastCloseTime = new Date().getTime();
            bannerShowing =false;
            AdLog.log("banner OnClose");
        }

    };

}

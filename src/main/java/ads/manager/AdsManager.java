/*
 * Keeps one shared instance that turns app-level ad requests, named by slot, into calls on the ad
 * platform object for the current platform type. initAds must run first. It loads the platform
 * list, either by parsing a JSON string with fastjson or through AdConfigLoader, stores it in
 * mSupportPlatforms, and starts the matching platform with its credentials. After that, nearly
 * every public method takes one path: findSlot looks up the slot name under the current platform
 * type, and when it finds one, the object from AdPlatform.create for that type receives the slot's
 * id and extra data. When no slot matches, most calls do nothing or return null, false or an empty
 * string.
 */
package ads.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.lib_ads.PlatformType;
import com.ss.lib_ads.core.AdPlatform;
import com.ss.lib_ads.platform.PlatformConfig;
import com.ss.lib_ads.enums.SizeType;
import com.ss.lib_ads.receiver.LockScreenReceiver;
import com.ss.lib_ads.utils.AdConfigLoader;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.AdLog2;
import com.ss.lib_ads.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton whose platform type, slot list, credentials and init flag are shared by every caller
 * of getInstance.
 */
public final class AdsManager {
    /**
     * Created lazily by getInstance. setPlatform returns this field rather than this.
     */
    private static AdsManager instance;
    private IAdStatisticsCallback statisticsCallback;

    /**
     * Default platform type until setPlatform changes it. It selects both the config entry
     * initPlatform starts and the slots findSlot searches.
     */
    private PlatformType platformType = PlatformType.Xiaomi;
    /**
     * setAppId and setAppKey write these two, and initPlatform passes them to
     * AdPlatform.initPlatform next to the config entry's own appId and appKey, so they take effect
     * only if set before initAds.
     */
    private String appId = "";
    private String appKey = "";

    /**
     * 必须包名
     **/

    private String packageName = "lib_ads";

    /**
     * 初始化以后才能使用广告
     **/
    private boolean isInit = false;

    /**
     * 广告模块是否提前加载广告
     **/
    private boolean isAutoLoadAD = true;

    /**
     * Written only by setUserInfo. showSplash resets all four to empty strings.
     */
    private String userId = "";
    private String userName = "";
    private String userEmail = "";
    private String userExtra = "";
    private long startTime = 0L;

    /**
     * Starts empty, so slot lookups before initAds find nothing. initAds replaces the whole list
     * and may leave it null when loading fails, which is why findSlot and initPlatform check for
     * null.
     */
    private List<PlatformConfig> mSupportPlatforms = new ArrayList<>();
    /**
     * Non-null after the first initAds call. The null check there keeps repeated calls from
     * registering a second receiver.
     */
    private LockScreenReceiver mReceiver;

    private AdsManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Scans the config list for the entry whose platform string equals platformType.value() and
     * starts that platform with the entry's credentials plus the app-level appId and appKey.
     * Returns false when the list or app is null. If no entry matches, nothing is started and the
     * result is still true.
     */
    private Boolean initPlatform(Application app, AdCallback callback) {
        AdLog.debug("InitAdPlatform mCurrentPlatform=" + this.platformType);
        if (mSupportPlatforms == null || app == null) {
            return false;
        }
        for (int i = 0; i < mSupportPlatforms.size(); ++i) {
            PlatformConfig mConfig = mSupportPlatforms.get(i);
            if (TextUtils.equals(mConfig.platform, this.platformType.value())) {
                // An entry with an empty appId or appKey ends the method with false before any
                // platform starts, even if a later entry for the same platform is complete.
                if (TextUtils.isEmpty(mConfig.appId) || TextUtils.isEmpty(mConfig.appKey)) {
                    return false;
                }
                AdPlatform.initPlatform(this.platformType, app, mConfig.appId, mConfig.appKey, appId, appKey, isAutoLoadAD, callback);
                // Only the first matching entry is used, and later entries for the same platform
                // are ignored.
                break;
            }
        }
        return true;
    }

    /**
     * Searches every config whose platform matches, in list order, and returns the first slot with
     * an equal name, so a duplicate slot name resolves to the earlier entry. TextUtils.equals
     * treats two nulls as equal, so a null slotName matches a slot whose name is null. Returns
     * null when nothing matches or the list is null.
     */
    private PlatformConfig.SlotConfig findSlot(PlatformType platform, String slotName) {
        if (mSupportPlatforms == null) {
            return null;
        }
        for (PlatformConfig config : mSupportPlatforms) {
            if (TextUtils.equals(config.platform, platform.value())) {
                for (PlatformConfig.SlotConfig slotConf : config.slots) {
                    if (TextUtils.equals(slotConf.slotName, slotName)) {
                        return slotConf;
                    }
                }
            }
        }
        return null;
    }

    private String[] resolvePlatform(String slotName, @Deprecated List<String> adStyle) {
        // Index 0 receives the platform value and index 1 the slot id. Both stay null when the
        // platform type is unset or the slot is not found. For example, a configured slot named
        // video yields the platform's value string followed by that slot's id.
        String[] targetTypes = new String[]{null, null};
        if (this.platformType != null) {
            PlatformConfig.SlotConfig slotConfig = findSlot(this.platformType, slotName);
            if (slotConfig != null) {
                targetTypes[0] = this.platformType.value();
                targetTypes[1] = slotConfig.slotId;
            }
        }
        return targetTypes;
    }

    /**
     * 判断该平台是否支持该类型广告
     **/
    private boolean isAdTypeSupported(String adTypeStyle, PlatformType platformType, String slotName) {
        // Banner, video, interaction and splash always pass. Feed and native defer to
        // isSlotSupported, reward asks the platform object, and any other string gives false. A
        // null style throws, because a switch on a String dereferences it.
        switch (adTypeStyle) {
            case "banner":
                return true;
            case "video":
                return true;
            case "feed":
            case "native":
                return isSlotSupported(platformType, slotName);
            case "reward":
                AdPlatform adPlatform = AdPlatform.create(platformType);
                if (adPlatform.isRewardVideoSupported()) {
                    return true;
                } else {
                    return false;
                }
            case "interaction":
                return true;
            case "splash":
                return true;
        }
        return false;
    }

    /**
     * Linear search over the enum's values for one whose value() string equals the argument.
     * Returns null for a string that matches no type.
     */
    private PlatformType platformOf(String value) {
        for (int i = 0; i < PlatformType.values().length; ++i) {
            PlatformType type = PlatformType.values()[i];
            if (TextUtils.equals(type.value(), value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 指定插槽是否准备好
     **/
    public boolean isSlotReady(String slotName) {
        AdPlatform adPlatform = AdPlatform.create(platformType);
        return adPlatform.isFullVideoShown(getSlotId(slotName));
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAdEnabled(String slotName, boolean enable) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.setBannerHidden(slot.slotId, enable);
        }
    }

    public boolean isAdEnabled(String slotName) {
        String slotId = getSlotId(slotName);
        AdPlatform adPlatform = AdPlatform.create(this.platformType);
        return adPlatform.isFullVideoLoaded(slotId);
    }

    /**
     * A missing slot gives an empty string instead of null, and that empty id is what later
     * platform calls receive.
     */
    public String getSlotId(String slotName) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            return slot.slotId;
        } else {
            return "";
        }
    }

    /**
     * Same lookup as getSlotId, fixed to the slot named video, the same name that showVideo and
     * preloadAds use.
     */
    public String getVideoSlotId() {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, "video");
        if (null != slot) {
            return slot.slotId;
        } else {
            return "";
        }
    }

    /**
     * With no video slot configured, the platform is asked about the empty id.
     */
    public boolean isVideoReady() {
        String slotId = getVideoSlotId();
        AdPlatform adPlatform = AdPlatform.create(this.platformType);
        return adPlatform.isFullVideoReady(slotId);
    }

    /**
     * Reports the platform object's own initialized state, which is separate from the isInit flag
     * that initAds sets.
     */
    public boolean isPlatformReady() {
        AdPlatform adPlatform = AdPlatform.create(this.platformType);
        return adPlatform.isInitialized();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSlotParam(String param) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, param);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.closeBanner(slot.slotId, param);
        }
    }

    public void setDebugMode(boolean isDebug) {
        AdLog.setDebug(isDebug);
    }

    public void setUserData(String data) {
        AdPlatform adPlatform = AdPlatform.create(this.platformType);
        adPlatform.closeFeedAd("", data);
    }

    public void setUserTag(String userTag) {
        AdPlatform adPlatform = AdPlatform.create(this.platformType);
        adPlatform.closeFeed("", userTag);
    }

    public IAdStatisticsCallback getStatisticsCallback() {
        return statisticsCallback;
    }

    public PlatformType getPlatformType() {
        return this.platformType;
    }

    public void loadSlot(String slotName, Activity activity, AdViewListener videoAdListener) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform.create(this.platformType).getNativeAdView(activity, slot.slotName, slot.slotId, videoAdListener);
        }
    }

    /**
     * Same check as isPlatformReady, and likewise independent of isInit.
     */
    public boolean isSdkReady() {
        AdPlatform adPlatform = AdPlatform.create(this.platformType);
        return adPlatform.isInitialized();
    }

    /**
     * 初始化广告平台及其slot广告位数据
     *
     * @param configSource 配置, fastjson可转成 List<PlatformConfig> 的String; 为空时由 AdConfigLoader 加载
     */
    public boolean initAds(Application app, String configSource, AdCallback callback) {
        AdUtils.init(app);
        // On API 28 and later, each process other than the main one gives WebView its own data
        // directory suffix, because WebView cannot share one data directory across several
        // processes of an app. The main process, whose name equals the package name, keeps the
        // default directory.
        packageName = app.getPackageName();
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (!packageName.equals(name)) {
                WebView.setDataDirectorySuffix(name);
            }
        }
        // The receiver listens for screen on, screen off and user present, at the highest
        // priority. It is registered on the first initAds call only and is never unregistered here.
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.setPriority(Integer.MAX_VALUE);
        if (mReceiver == null) {
            mReceiver = new LockScreenReceiver();
            app.registerReceiver(mReceiver, screenFilter);
        }

        // A non-empty string is parsed as a JSON array of PlatformConfig. An empty or null string
        // falls through to AdConfigLoader, which receives that same value.
        if (!TextUtils.isEmpty(configSource)) {
            mSupportPlatforms = JSON.parseArray(configSource, PlatformConfig.class);
        } else {
            mSupportPlatforms = AdConfigLoader.load(app, configSource);
        }
        // A null list stops initialization before any platform starts and leaves isInit false. The
        // receiver registered above stays registered.
        if (null == mSupportPlatforms) {
            AdLog.error("AdsManager", "AdsManager 初始化失");
            return false;
        }
        AdLog.info("AdsManager", JSON.toJSONString(mSupportPlatforms));
        // isInit becomes true only after initPlatform succeeds, so a failed platform start leaves
        // isInitialized returning false while the newly loaded config list stays in place.
        if (!initPlatform(app, callback)) {
            return false;
        }
        this.isInit = true;
        return true;
    }

    public boolean isInitialized() {
        return this.isInit;
    }


    /**
     * 切换广告平台
     **/
    @Deprecated
    public AdsManager setPlatform(Application app, PlatformType platform) {
        // Only changes the platform type. No platform is started here, so initAds has to run again
        // before the new type is initialized. Returns the shared instance so calls can be chained.
        this.platformType = platform;
        return instance;
    }

    /**
     * @param isAuto : 广告模块是否提前加载广告
     */
    public void setAutoLoad(boolean isAuto) {
        // Read only by initPlatform, so it has to be set before initAds.
        this.isAutoLoadAD = isAuto;
    }

    /**
     * 静默请求广告
     **/
    public void openSlot(String slotName, Context context) {
        // Asks the platform to load the slot's full video without showing it.
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform.create(this.platformType).loadFullVideo(context, slot.slotId);
        }
    }


    public boolean isBannerReady() {
        return AdPlatform.create(this.platformType).isRewardVideoReady();
    }

    /**
     * 展示Banner信息流广告
     **/
    public void showBanner(String slotName, Context context, int width, int height, float top) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.preloadBanner(context, slot.slotId, width, height, top);
        }
    }

    public void showNative(String slotName, Context context, int width, int height, float top) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.prefetchBanner(context, slot.slotId, width, height, top);
        }
    }

    /**
     * Returns null when the slot is missing, so callers must check for null before adding the
     * result to a layout.
     */
    public View getNativeView(String slotName, Activity activity, ViewGroup mView, int srcWidth, int srcHeight, AdProgressListener listener) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            return adPlatform.createBannerView(slot.slotName, slot.slotId, activity, mView, srcWidth, srcHeight, listener);
        }
        return null;
    }

    public void showReward(String slotName, Context context, int adWidth, int adHeight) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.loadRewardVideo(context, slot.slotId, slot.extra);
        }
    }

    public void showFullScreen(String slotName, Context context, int adWidth, int adHeight) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.preloadFullVideo(context, slot.slotId, slot.extra);
        }
    }

    public void showFeed(String slotName, Context context, int adWidth, int adHeight) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.loadFeed(context, slot.slotId, adWidth, adHeight);
        }
    }

    public void showCustom(String slotName, Context context, int adWidth) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.loadNativeAds(context, slot.slotId, adWidth);
        }
    }

    public void destroySlot(String slotName, Context context) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.checkInit(context, slot.slotId);
        }
    }

    public void preloadAds(Context context, int adWidth, int adHeight) {
        // Handles up to three fixed slots in order: video and video_sdk are preloaded as full
        // videos, then reward is loaded as a rewarded video. Each missing slot is skipped on its
        // own without affecting the others.
        PlatformConfig.SlotConfig slot1 = findSlot(this.platformType, "video");
        if (null != slot1) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.preloadFullVideo(context, slot1.slotId, slot1.extra);
        }

        PlatformConfig.SlotConfig slot2 = findSlot(this.platformType, "video_sdk");
        if (null != slot2) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.preloadFullVideo(context, slot2.slotId, slot2.extra);
        }

        PlatformConfig.SlotConfig slot3 = findSlot(this.platformType, "reward");
        if (null != slot3) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.loadRewardVideo(context, slot3.slotId, slot3.extra);
        }
    }

    /**
     * Stores the four values as given, nulls included.
     */
    public void setUserInfo(String userId, String userName, String email, String extra) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = email;
        this.userExtra = extra;
    }

    public void setStatisticsCallback(IAdStatisticsCallback mCallback) {
        this.statisticsCallback = mCallback;
    }

    /**
     * 插入式广告（全屏广告）
     *
     **/
    public void showInterstitial(String slotName, Activity activity, int width, int height, AdInteractListener listener, boolean hasVideoPage) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.showFullVideo(slot.slotName, slot.slotId, activity, width, height, listener, hasVideoPage, slot.extra);
        }
    }

    /**
     * Unlike showInterstitial, this returns whether the platform call reported success, always
     * passes false for the video-page flag and does not pass the slot's extra. A missing slot
     * returns false.
     */
    public boolean tryShowInterstitial(String slotName, Activity activity, int width, int height, AdInteractListener listener) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            return adPlatform.showFullVideoInternal(slot.slotName, slot.slotId, activity, width, height, listener, false);
        }
        return false;
    }

    /**
     * 获取广告视图
     **/
    @Deprecated
    public View getBannerView(String slotName, Activity context, ViewGroup mView, int srcWidth, int srcHeight, boolean isShow, AdEventListener listener) {
        // Delegates to createView with percent sizing, the same call getFeedView makes.
        return createView(slotName, context, SizeType.Percent, mView, srcWidth, srcHeight, isShow, listener);
    }

    public void showVideo(Activity activity, int width, int height, AdInteractListener listener, boolean hasVideoPage) {
        // Shorthand for showInterstitial on the slot named video.
        showInterstitial("video", activity, width, height, listener, hasVideoPage);
    }

    public View getFeedView(String slotName, Activity context, ViewGroup mView, int srcWidth, int srcHeight, boolean isShow, AdEventListener listener) {
        return createView(slotName, context, SizeType.Percent, mView, srcWidth, srcHeight, isShow, listener);
    }

    /**
     * Unlike most methods here, a missing slot is reported to the listener through onAdNote before
     * returning false. When the slot is found, the result is whatever the platform call returns.
     */
    public boolean loadSplash(String slotName, Context context, AdFullListener listener) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            return adPlatform.showRewardVideo(slot.slotName, slot.slotId, context, listener, slot.extra);
        }
        if (null != listener) {
            listener.onAdNote("找不到广告位");
        }
        return false;
    }

    public void showSplash(String slotName, Context context, String extra, int keepTime, boolean autoLoad, AdRewardListener callback) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            // The callback goes into the shared AdListenerHolder before the platform call that
            // shows the splash.
            AdListenerHolder.getInstance().setListener(callback);
            AdLog2.debug("AdType=" + this.platformType);
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            adPlatform.showSplash(context, slot.slotName, slot.slotId, extra, autoLoad, keepTime);
        }
        AdLog2.debug("showSplash:" + extra);
        // Runs whether or not the slot was found, so every showSplash call clears the user fields
        // to empty strings.
        setUserInfo("", "", "", "");
    }

    /**
     * Shared by getBannerView and getFeedView. Returns null when the slot is missing, otherwise
     * the platform's feed view for that slot with the given size type, source size and show flag.
     */
    public View createView(String slotName, Activity activity, SizeType sizeType, ViewGroup mView, int srcWidth, int srcHeight, boolean isShow, AdEventListener listener) {
        PlatformConfig.SlotConfig slot = findSlot(this.platformType, slotName);
        if (null != slot) {
            AdPlatform adPlatform = AdPlatform.create(this.platformType);
            return adPlatform.createFeedView(slot.slotName, activity, sizeType, slot.slotId, mView, srcWidth, srcHeight, isShow, listener);
        }
        return null;
    }

    /**
     * Accepts any platform and slot name, so isAdTypeSupported treats feed and native as supported
     * in every case.
     */
    private boolean isSlotSupported(PlatformType platformType, String slotName) {
        return true;
    }
}

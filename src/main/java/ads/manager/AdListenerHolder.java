/*
 * Keeps one shared AdRewardListener and forwards events to it. Each notify method passes its
 * arguments to the matching callback and does nothing while no listener is set, so callers never
 * need their own null check.
 */
package ads.manager;

/** 单例，持有当前的 {@link AdRewardListener} 并转发事件。 */
public class AdListenerHolder {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AdListenerHolder instance;
    /**
     * Holds only one listener at a time; any event sent before setListener is silently dropped.
     */
    private AdRewardListener listener;

    private AdListenerHolder(){}

    /**
     * Builds the instance the first time it is called and returns that same object on every later
     * call.
     */
    public static AdListenerHolder getInstance() {
        if (instance == null) {
            instance = new AdListenerHolder();
        }
        return instance;
    }

    public void notifyDismiss() {
        if (listener != null) {
            listener.onAdDismiss();
        }
    }

    public void notifyValue(double value) {
        if (listener != null) {
            listener.onAdRewardValue(value);
        }
    }

    public void notifyDuration(long millis) {
        if (listener != null) {
            listener.onAdTimeLeft(millis);
        }
    }

    /**
     * Replaces any earlier listener; passing null silences all notifications until a new listener
     * is set.
     */
    public void setListener(AdRewardListener listener) {
        this.listener = listener; 
    }

    public AdRewardListener getListener() {
        return listener;
    }

    public void notifyResult(boolean success, String message) {
        if (listener != null) listener.onAdResult(success, message);
    }

    public void notifyLoaded() {
        if (listener != null) listener.onAdLoaded();
    }

    public void notifyClick() {
        if (listener != null) listener.onAdClick();
    }

    public void notifySkip() {
        if (listener != null) listener.onAdSkip();
    }
}

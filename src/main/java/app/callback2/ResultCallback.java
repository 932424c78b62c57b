/*
 * Receives each reward ad result as a key and a success flag.
 */
package app.callback2;

/**
 * 广告结果回调接口
 */
public interface ResultCallback {
    public void notifyResult(String type, boolean success);
}

/*
 * Callback for an ad closing, with or without an accompanying message.
 */
package ads.manager;

public interface AdCallback {
    void onClose();
    void onCloseWithMessage(String message);
}

/*
 * Callback contract that receives one string value through onMessage.
 */
package app.callback;

public interface StringCallback {
  void onMessage(String value);
}

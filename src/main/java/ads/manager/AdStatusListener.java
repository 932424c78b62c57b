/*
 * Reports whether an ad operation succeeded, as a single boolean flag.
 */
package ads.manager;

public interface AdStatusListener {
    void onAdStatus(boolean success);
}

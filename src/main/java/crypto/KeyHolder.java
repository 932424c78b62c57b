package crypto;

/**
 * Holds the key set through SdkInfo.setTridesKey in memory.
 */
public class KeyHolder {
    /**
     * Static and in memory only; null until set in this process.
     */
    public static String key;
}

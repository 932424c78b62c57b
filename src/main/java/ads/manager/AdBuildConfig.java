/*
 * Compile-time constants for the ad module: library package name, debug and logging switches,
 * release metadata, and a request timeout.
 */
package ads.manager;

public final class AdBuildConfig {
    public static final String LIB_PACKAGE = "com.ss.lib_ads";
    @Deprecated
    public static final String LIB_PACKAGE_LEGACY = "com.ss.lib_ads";
    public static final boolean DEBUG = false;
    public static final boolean ENABLE_LOG = false;
    public static final String CHANNEL = "";
    public static final String VERSION_NAME = "2.0.00";
    public static final String BUILD_TYPE = "release";
    /**
     * In milliseconds, so 2000 is two seconds.
     */
    public static final int TIMEOUT_MS = 2000;
}

package util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import runtime.PayContext;

/**
 * Looks at a fetched config as a whole. The fields of "st_sdk_config" are loaded by DynamicConfig
 * itself; this notes which other sections the config carries.
 */
public class ConfigProcessor {

    /**
     * The names of the sections other than "st_sdk_config".
     */
    public static List<String> otherSections(PayContext payContext, JSONObject root) {
        // An empty root gives an empty list, never null.
        List<String> sections = new ArrayList<>();
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"st_sdk_config".equals(key)) {
                sections.add(key);
            }
        }
        return sections;
    }

    /**
     * sdkConfig is null when the config has no "st_sdk_config".
     */
    public static void logSections(PayContext payContext, JSONObject sdkConfig, List<String> sections) {
        // Logs only whether sdkConfig exists, not its fields. The list prints in List form, e.g.
        // "sections=[a, b]".
        LogUtil.info("DynCon", "sdk_config=" + (sdkConfig != null) + " sections=" + sections);
    }
}

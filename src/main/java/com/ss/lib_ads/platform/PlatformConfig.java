package com.ss.lib_ads.platform;

import java.util.List;

/**
 * One ad platform's entry in the ads config, parsed by fastjson: credentials and named slots.
 */
public class PlatformConfig {
    public String platform;
    public String appId;
    public String appKey;
    public List<SlotConfig> slots;

    /**
     * Fields match the JSON names. extra is 0 when absent, and slots is null when absent.
     */
    public static class SlotConfig {
        public String slotName;
        public String slotId;
        public int extra;
    }
}

package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MMKV key-value storage library (the published one is native code that cannot
 * load on the JVM): one in-memory store per id, kept for the life of the process.
 */
public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static final Map<String, MMKV> stores = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();

    /**
     * Memory only, mode ignored; MMKV itself persists to files.
     */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        MMKV kv = stores.get(mmapID);
        if (kv == null) {
            kv = new MMKV();
            stores.put(mmapID, kv);
        }
        return kv;
    }

    public synchronized boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}

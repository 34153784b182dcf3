// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the SDK settings store (values by key).
package com.bytedance.sdk.open.aweme.commonbase.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenSettingsManager {
    private static final OpenSettingsManager INSTANCE = new OpenSettingsManager();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private OpenSettingsManager() {}

    public static OpenSettingsManager inst() {
        return INSTANCE;
    }

    public void putValue(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    /** The value under key when it has the asked type, else null. */
    public <T> T getValueSafely(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}

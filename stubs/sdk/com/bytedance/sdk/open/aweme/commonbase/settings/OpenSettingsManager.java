// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the SDK settings store. Its
// values come from Douyin's settings server, which the stand-in never asks (OpenSettings only logs an update), so
// no key holds a value and callers take their defaults.
package com.bytedance.sdk.open.aweme.commonbase.settings;

public final class OpenSettingsManager {
    private static final OpenSettingsManager INSTANCE = new OpenSettingsManager();

    private OpenSettingsManager() {}

    public static OpenSettingsManager inst() {
        return INSTANCE;
    }

    /** The value under key when it has the asked type, else null; here no key has a value. */
    public <T> T getValueSafely(String key, Class<T> type) {
        return null;
    }
}

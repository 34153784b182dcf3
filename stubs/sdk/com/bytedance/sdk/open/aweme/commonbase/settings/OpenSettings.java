// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): records settings updates.
package com.bytedance.sdk.open.aweme.commonbase.settings;

import com.bytedance.sdk.open.aweme.utils.LogUtils;

public final class OpenSettings {
    private static final OpenSettings INSTANCE = new OpenSettings();
    private volatile long lastUpdateTime;
    private volatile String lastUpdateReason;

    private OpenSettings() {}

    public static OpenSettings get() {
        return INSTANCE;
    }

    /** No remote settings here: the update is only recorded. */
    public void updateSettings(boolean force, String reason) {
        lastUpdateTime = System.currentTimeMillis();
        lastUpdateReason = reason;
        LogUtils.d("OpenSettings", "updateSettings force=" + force + " reason=" + reason);
    }

    public String getLastUpdateReason() {
        return lastUpdateReason;
    }
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): logs settings updates.
package com.bytedance.sdk.open.aweme.commonbase.settings;

import com.bytedance.sdk.open.aweme.utils.LogUtils;

public final class OpenSettings {
    private static final OpenSettings INSTANCE = new OpenSettings();

    private OpenSettings() {}

    public static OpenSettings get() {
        return INSTANCE;
    }

    /** No remote settings here: the update is only logged. */
    public void updateSettings(boolean force, String reason) {
        LogUtils.d("OpenSettings", "updateSettings force=" + force + " reason=" + reason);
    }
}

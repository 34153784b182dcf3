// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): logs API invocations.
package com.bytedance.sdk.open.aweme.helper;

import com.bytedance.sdk.open.aweme.utils.LogUtils;

public final class OpenEventHelper {
    private OpenEventHelper() {}

    public static void mobApiInvoke(String api) {
        LogUtils.d("OpenEventHelper", "api invoke: " + api);
    }
}

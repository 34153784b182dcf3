// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): records the API called in the extra data.
package com.bytedance.sdk.open.aweme.commonbase.extradata;

public final class OpenExtraUtils {
    private OpenExtraUtils() {}

    public static void addCallApiPoint(OpenExtraData extraData, String api) {
        if (extraData != null) {
            extraData.putMobStringParam("call_api", api);
        }
    }
}

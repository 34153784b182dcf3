// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the strategy names the launcher reads.
package com.bytedance.sdk.open.aweme;

public final class CommonConstants {
    private CommonConstants() {}

    public enum InvokeStrategy {
        AUTO, DOUYIN_ONLY, LITE_ONLY, HOTSOON_ONLY, DOUYIN_AND_LITE, DOUYIN_AND_HOTSOON,
        LITE_AND_HOTSOON, SEARCH_ONLY, SELECT_ONLY, MAYA_ONLY
    }
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the handler of common-ability responses (type 3).
package com.bytedance.sdk.open.aweme.commonability;

public class CommonAbilityDataHandler {
    public CommonAbilityDataHandler() {}
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): extra share parameters.
package com.bytedance.sdk.open.aweme.base;

public class ShareParam {
    public TitleObject titleObject;
}

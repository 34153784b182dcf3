// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the handler of share responses (type 2).
package com.bytedance.sdk.open.aweme.share;

public class ShareDataHandler {
    public ShareDataHandler() {}
}

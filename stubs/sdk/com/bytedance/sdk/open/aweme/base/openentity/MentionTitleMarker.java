// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): a user mention in the title.
package com.bytedance.sdk.open.aweme.base.openentity;

public class MentionTitleMarker {
    public String openId;
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the follow service.
package com.bytedance.sdk.open.aweme.core.service;

import android.content.Context;

public interface OpenSdkFollowService {
    void init(Context context);
}

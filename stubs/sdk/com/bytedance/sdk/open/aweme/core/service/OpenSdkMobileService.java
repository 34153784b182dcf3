// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the mobile service.
package com.bytedance.sdk.open.aweme.core.service;

import android.content.Context;

public interface OpenSdkMobileService {
    void init(Context context);
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): host app information.
package com.bytedance.sdk.open.aweme.core;

import android.util.SparseArray;

public interface OpenHostInfoService {
    String getInstallId();
    String getDeviceId();
    String getVersionName();
    String getVersionCode();
    String getUpdateVersionCode();
    String getAppName();
    String getAppId();
    String getChannel();
    SparseArray<String> extraInfo();
}

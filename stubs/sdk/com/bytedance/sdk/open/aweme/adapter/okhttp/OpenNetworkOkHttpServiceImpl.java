// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the OkHttp network adapter (the app makes no SDK network calls).
package com.bytedance.sdk.open.aweme.adapter.okhttp;

import com.bytedance.sdk.open.aweme.core.OpenNetworkService;

public class OpenNetworkOkHttpServiceImpl implements OpenNetworkService {
    public OpenNetworkOkHttpServiceImpl() {}
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the process-wide SDK settings
// holder. Only the client key is kept; the context, ticket and debug settings steer the SDK's own server calls,
// which the stand-in does not make.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

public final class DouYinSdkContext {
    private static final DouYinSdkContext INSTANCE = new DouYinSdkContext();

    private volatile String clientKey;

    private DouYinSdkContext() {}

    public static DouYinSdkContext inst() {
        return INSTANCE;
    }

    public void setContext(Context context) {}
    public void setClientKey(String clientKey) { this.clientKey = clientKey; }
    public String getClientKey() { return clientKey; }
    public void setUseClientTicket(boolean use) {}
    public void setUseAccessTicket(boolean use) {}
    public void setDebug(boolean debug) {}
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the process-wide SDK settings holder.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

public final class DouYinSdkContext {
    private static final DouYinSdkContext INSTANCE = new DouYinSdkContext();

    private volatile Context context;
    private volatile String clientKey;
    private volatile boolean useClientTicket;
    private volatile boolean useAccessTicket;
    private volatile boolean debug;

    private DouYinSdkContext() {}

    public static DouYinSdkContext inst() {
        return INSTANCE;
    }

    public void setContext(Context context) { this.context = context; }
    public Context getContext() { return context; }
    public void setClientKey(String clientKey) { this.clientKey = clientKey; }
    public String getClientKey() { return clientKey; }
    public void setUseClientTicket(boolean use) { this.useClientTicket = use; }
    public boolean isUseClientTicket() { return useClientTicket; }
    public void setUseAccessTicket(boolean use) { this.useAccessTicket = use; }
    public boolean isUseAccessTicket() { return useAccessTicket; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public boolean isDebug() { return debug; }
}

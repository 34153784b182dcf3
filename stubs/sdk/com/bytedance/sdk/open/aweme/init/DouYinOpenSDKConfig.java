// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the init configuration and its builder.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.OpenEventService;
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService;
import com.bytedance.sdk.open.aweme.core.OpenHostSettingService;
import com.bytedance.sdk.open.aweme.core.OpenHostTicketService;
import com.bytedance.sdk.open.aweme.core.OpenImageService;
import com.bytedance.sdk.open.aweme.core.OpenLogService;
import com.bytedance.sdk.open.aweme.core.OpenNetworkService;
import com.bytedance.sdk.open.aweme.core.OpenOptionService;
import com.bytedance.sdk.open.aweme.core.service.OpenHostMobileAuthService;
import com.bytedance.sdk.open.aweme.core.service.OpenSdkMobileService;

public class DouYinOpenSDKConfig {
    private Context context;
    private String clientKey;
    private OpenLogService logService;
    private OpenHostInfoService hostInfoService;
    private OpenNetworkService networkService;
    private OpenImageService imageService;
    private boolean autoStartTracker;

    public Context getContext() { return context; }
    public String getClientKey() { return clientKey; }
    public boolean isUseClientTicket() { return false; }
    public boolean isUseSdkAccessTicket() { return false; }
    public boolean isDebug() { return false; }
    public OpenLogService getLogService() { return logService; }
    public OpenHostInfoService getHostInfoService() { return hostInfoService; }
    public OpenNetworkService getNetworkService() { return networkService; }
    public OpenEventService getEventService() { return null; }
    public OpenImageService getImageService() { return imageService; }
    public OpenOptionService getOpenOptionService() { return null; }
    public OpenSdkMobileService getOpenSdkMobileService() { return null; }
    public OpenHostMobileAuthService getOpenHostMobileAuthService() { return null; }
    public OpenHostTicketService getHostTicketService() { return null; }
    public OpenHostSettingService getHostSettingService() { return null; }
    public boolean getEnableDefaultTicketGuard() { return false; }
    public boolean isAutoStartTracker() { return autoStartTracker; }

    public static class Builder {
        private final DouYinOpenSDKConfig config = new DouYinOpenSDKConfig();

        public Builder context(Context context) { config.context = context; return this; }
        public Builder clientKey(String clientKey) { config.clientKey = clientKey; return this; }
        public Builder logService(OpenLogService s) { config.logService = s; return this; }
        public Builder hostInfoService(OpenHostInfoService s) { config.hostInfoService = s; return this; }
        public Builder networkService(OpenNetworkService s) { config.networkService = s; return this; }
        public Builder imageService(OpenImageService s) { config.imageService = s; return this; }
        public Builder autoStartTracker(boolean auto) { config.autoStartTracker = auto; return this; }
        public DouYinOpenSDKConfig build() { return config; }
    }
}

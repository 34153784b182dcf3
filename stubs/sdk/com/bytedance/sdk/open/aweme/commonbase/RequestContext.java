// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the caller and target of one request.
package com.bytedance.sdk.open.aweme.commonbase;

import com.bytedance.sdk.open.aweme.commonbase.extradata.OpenExtraData;

public class RequestContext {
    public final String clientKey;
    public final String sdkName;
    public final String sdkVersion;
    public final String callerEntry;
    public String remoteRequestEntry;
    public String remotePackageName;
    private final OpenExtraData openExtraData = new OpenExtraData();

    public RequestContext(String clientKey, String sdkName, String sdkVersion, String callerEntry) {
        this.clientKey = clientKey;
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.callerEntry = callerEntry;
    }

    public OpenExtraData getOpenExtraData() {
        return openExtraData;
    }
}

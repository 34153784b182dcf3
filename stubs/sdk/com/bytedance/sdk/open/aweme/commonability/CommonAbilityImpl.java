// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the common-ability helper (constructed only).
package com.bytedance.sdk.open.aweme.commonability;

import android.content.Context;

public class CommonAbilityImpl {
    public final Context context;
    public final String clientKey;

    public CommonAbilityImpl(Context context, String clientKey) {
        this.context = context;
        this.clientKey = clientKey;
    }
}

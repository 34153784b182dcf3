// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the tracking parameters sent with a request.
package com.bytedance.sdk.open.aweme.commonbase.extradata;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenExtraData {
    private final Map<String, String> mobParams = new LinkedHashMap<>();

    public void putMobStringParam(String key, String value) {
        mobParams.put(key, value);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : mobParams.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        return bundle;
    }
}

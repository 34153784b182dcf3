/*
 * Process-wide singleton that keeps one cached web view with its sign and a main-thread handler
 * for expiring it, plus a helper that turns an authorization request into a cache key.
 */
package open.auth;

import android.os.Bundle;
import android.os.Handler;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.utils.ThreadUtils;

public final class WebViewCacheHolder {
    public static volatile WebViewCacheHolder instance;

    public com.bytedance.sdk.open.common.a cachedWebView;
    public String sign;

    public Handler handler;

    public static WebViewCacheHolder getInstance() {
        if (instance == null) {
            synchronized (WebViewCacheHolder.class) {
                // The volatile field plus this second check lets only one instance be built, and
                // readers see its fields fully set.
                if (instance == null) {
                    WebViewCacheHolder helper = new WebViewCacheHolder();
                    helper.cachedWebView = null;
                    helper.sign = null;
                    helper.handler = ThreadUtils.getMainHandler();
                    instance = helper;
                }
            }
        }

        return instance;
    }

    public static String buildRequestKey(Authorization.Request req) {
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        StringBuilder keyBuilder = new StringBuilder();
        // Keys are joined in the bundle's iteration order with no separator, e.g. key scope with
        // value user_info adds "scopeuser_info"; a null value appends "null".
        for (String key : bundle.keySet()) {
            // time-dependent entries are left out of the key
            if (key.contains("time")) {
                continue;
            }

            keyBuilder.append(key).append(bundle.get(key));
        }

        return keyBuilder.toString();
    }


}

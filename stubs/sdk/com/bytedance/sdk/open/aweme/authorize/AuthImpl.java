// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the authorization helper (unused by the app beyond construction).
package com.bytedance.sdk.open.aweme.authorize;

public class AuthImpl {
    public final String clientKey;

    public AuthImpl(String clientKey) {
        this.clientKey = clientKey;
    }
}

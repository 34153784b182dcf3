// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the handler of auth responses (type 1).
package com.bytedance.sdk.open.aweme.authorize.handler;

public class SendAuthDataHandler {
    public SendAuthDataHandler() {}
}

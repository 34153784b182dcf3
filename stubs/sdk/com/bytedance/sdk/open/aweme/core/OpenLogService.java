// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the log sink.
package com.bytedance.sdk.open.aweme.core;

public interface OpenLogService {
    void i(String tag, String content);
    void d(String tag, String content);
    void w(String tag, String content);
    void e(String tag, String content);
}

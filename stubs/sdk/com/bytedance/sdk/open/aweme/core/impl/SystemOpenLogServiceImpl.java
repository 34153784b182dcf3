// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the log sink on android.util.Log.
package com.bytedance.sdk.open.aweme.core.impl;

import android.util.Log;

import com.bytedance.sdk.open.aweme.core.OpenLogService;

public class SystemOpenLogServiceImpl implements OpenLogService {
    @Override public void i(String tag, String content) { Log.i(tag, content); }
    @Override public void d(String tag, String content) { Log.d(tag, content); }
    @Override public void w(String tag, String content) { Log.w(tag, content); }
    @Override public void e(String tag, String content) { Log.e(tag, content); }
}

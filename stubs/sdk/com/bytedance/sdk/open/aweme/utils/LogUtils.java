// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the SDK log, through the registered OpenLogService.
package com.bytedance.sdk.open.aweme.utils;

import android.util.Log;

import com.bytedance.sdk.open.aweme.core.OpenLogService;
import com.bytedance.sdk.open.aweme.core.OpenServiceManager;

public final class LogUtils {
    public static boolean sDebuggable = false;

    private LogUtils() {}

    private static OpenLogService service() {
        return OpenServiceManager.getInst().getService(OpenLogService.class);
    }

    public static void i(String tag, String msg) {
        OpenLogService s = service();
        if (s != null) s.i(tag, msg); else Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        OpenLogService s = service();
        if (s != null) s.d(tag, msg); else Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        OpenLogService s = service();
        if (s != null) s.e(tag, msg); else Log.e(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        e(tag, Log.getStackTraceString(t));
    }

    public static void e(String tag, String msg, Throwable t) {
        e(tag, msg + "\n" + Log.getStackTraceString(t));
    }

    /** Debug output only when the SDK is debuggable. */
    public static void debugIn(String tag, String msg) {
        if (sDebuggable) d(tag, msg);
    }
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): package checks against the installed Douyin apps.
package com.bytedance.sdk.open.aweme.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public final class AppUtil {
    /** Meta-data key under which the Douyin app declares its open-platform API level. */
    public static final String META_PLATFORM_SDK_VERSION = "BD_PLATFORM_SDK_VERSION";

    private AppUtil() {}

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the package is installed, the activity exists and is exported, and the API level
     * it declares is at least requiredApi.
     */
    public static boolean isAppSupportAPI(Context context, String packageName, String activity, int requiredApi) {
        if (!isAppInstalled(context, packageName) || TextUtils.isEmpty(activity)) return false;
        ActivityInfo info;
        try {
            info = context.getPackageManager().getActivityInfo(
                    new ComponentName(packageName, activity), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (info == null || !info.exported) return false;
        Bundle meta = info.metaData;
        int level = meta != null ? meta.getInt(META_PLATFORM_SDK_VERSION, 0) : 0;
        return level >= requiredApi;
    }
}

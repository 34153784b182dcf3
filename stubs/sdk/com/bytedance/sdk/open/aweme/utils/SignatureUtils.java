// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): compares the MD5 of a package signature.
package com.bytedance.sdk.open.aweme.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public final class SignatureUtils {
    private SignatureUtils() {}

    public static boolean validateSign(Context context, String packageName, String expectedMd5) {
        if (context == null || packageName == null || expectedMd5 == null) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) return false;
            for (Signature signature : info.signatures) {
                if (expectedMd5.equalsIgnoreCase(md5(signature.toByteArray()))) return true;
            }
        } catch (Exception e) {
            LogUtils.e("SignatureUtils", e);
        }
        return false;
    }

    private static String md5(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

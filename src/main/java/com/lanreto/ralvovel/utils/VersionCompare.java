package com.lanreto.ralvovel.utils;

import java.util.Arrays;

public class VersionCompare {
    /**
     * Whether versionName is one entry of the comma-separated forced versions. With "1.2.1,1.3",
     * "1.3" is forced and "1.2" is not. Null means none is forced.
     */
    public static boolean isForcedVersion(String forceVersions, String versionName) {
        return forceVersions != null
                && Arrays.asList(forceVersions.trim().split("\\s*,\\s*")).contains(versionName);
    }

    /**
     * 逐段比较版本号，判断最新版本是否高于当前版本
     */
    public static boolean isLatestVersionHigher(String currentVersion, String latestVersion) {
        if (latestVersion == null || currentVersion == null) return false;
        // 解析版本号
        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersion.split("\\.");

        // 逐位比较版本号
        int length = Math.max(currentParts.length, latestParts.length);
        for (int i = 0; i < length; i++) {
            long currentPart = i < currentParts.length ? Long.parseLong(currentParts[i]) : 0;
            long latestPart = i < latestParts.length ? Long.parseLong(latestParts[i]) : 0;
            if (latestPart > currentPart) {
                return true;
            } else if (latestPart < currentPart) {
                return false;
            }
        }
        return false; // 版本号相同
    }

    /**
     * 判断最新版本是否高于当前版本，支持四段版本号比较 (包含 build number)
     * 前三段版本号按正整数理解
     * 第四段版本号 按long理解，前三段相同时与给定的 build 号比较
     * @param currentVersion 当前版本号
     * @param latestVersion 最新版本号
     * @param oldestNoAntiAliasFilterVersion 用于与最新版本第四段比较的 build 号
     * @return 最新版本前三段更高，或前三段相同且第四段大于给定 build 号时返回 true；
     *        最新版本不是四段时按普通版本号比较，第四段无法解析时去掉第四段按普通版本号比较
     */
    public static boolean isLatestVersionHigher(String currentVersion, String latestVersion, long oldestNoAntiAliasFilterVersion) {
        if (latestVersion == null || currentVersion == null) {
            return false;
        }

        String[] latestParts = latestVersion.split("\\.");
        // 不是四段版本号时按普通版本号比较
        if(latestParts.length != 4) {
            return isLatestVersionHigher(currentVersion, latestVersion);
        }

        String[] currentParts = currentVersion.split("\\.");

        // 比较前三段
        for (int i = 0; i < 3; i++) {
            // Segments are parsed as int, so a non-numeric first-three segment throws.
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            if (latestPart > currentPart) {
                return true;
            } else if (latestPart < currentPart) {
                return false;
            }
        }

        // 比较第四段
        long latestBuild;

        try {
            // Parsed as long, so a build number beyond int range, e.g. 20250101000, still
            // compares.
            latestBuild = Long.parseLong(latestParts[3]);
        } catch (NumberFormatException e) {
            // The first three segments are equal here, so the latest version without its fourth
            // segment is compared as an ordinary version.
            return isLatestVersionHigher(currentVersion, latestVersion.substring(0, latestVersion.lastIndexOf('.')));
        }

        return latestBuild > oldestNoAntiAliasFilterVersion;
    }
}

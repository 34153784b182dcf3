/*
 * Asks for the media or storage read permissions the running Android version needs, then reports
 * success through a single PermissionCallback. A check call grants at once when access already
 * exists; otherwise it shows an explanation dialog whose confirm button starts the launcher
 * registered in the constructor. The launcher's result returns to handlePermissionResult, which
 * either grants or routes the refused permissions to a rationale dialog, or to an app-settings
 * dialog when any of them can no longer be requested. The document-picker entry point skips all of
 * this on API 35+ or when a vendor build property reports major version 16 or higher.
 */
package com.lanreto.ralvovel.utils;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StoragePermissionHelper {

    /**
     * Only success is reported; refusal ends in dialogs or a toast, never in a callback.
     */
    public interface PermissionCallback {
        void onPermissionGranted();
    }

    /**
     * Holds the activity given to the constructor; showRationaleDialog casts it back to
     * AppCompatActivity, and dialogs and startActivity use it directly.
     */
    private final Context context;
    private final ActivityResultLauncher<String[]> requestPermissionsLauncher;
    /**
     * May be null; every grant path checks it before calling.
     */
    private PermissionCallback callback;

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so the helper has to
     * be built early, typically in onCreate or as a field initialiser.
     */
    public StoragePermissionHelper(AppCompatActivity activity) {
        this.context = activity;
        
        // 初始化权限请求启动器
        requestPermissionsLauncher =
                activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                        this::handlePermissionResult);
    }

    /**
     * On API 14+ read access counts as granted if either READ_MEDIA_VIDEO or
     * READ_MEDIA_VISUAL_USER_SELECTED is granted, checked in the result map and then in the live
     * permission state. Otherwise any false entry triggers the rationale dialog.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        // 检查是否包含 Android 14 的新权限
        if (videoReadAllowed(result)) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
        } else {
            // 检查是否有任何权限被拒绝
            List<String> deniedPermissions = new ArrayList<>();
            // An empty result map leaves the denied list empty, so the callback fires.
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                if (!entry.getValue()) {
                    deniedPermissions.add(entry.getKey());
                }
            }
            
            if (!deniedPermissions.isEmpty()) {
                // 显示权限被拒绝的处理对话框
                showRationaleDialog(deniedPermissions);
            } else if (callback != null) {
                callback.onPermissionGranted();
            }
        }
    }

    /**
     * Set this before calling a check method, because those can grant synchronously.
     */
    public void setPermissionCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    /**
     * 在打开系统文件选择器之前调用：选择器无需存储权限时直接回调授权，否则走常规的存储权限检查。
     */
    public void checkAndRequestForDocumentPicker() {
        // When the system picker needs no storage permission, the callback fires immediately and
        // no dialog appears.
        if (pickerSkipsStoragePermission()) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
            return;
        }
        checkAndRequestStoragePermissions();
    }

    public void checkAndRequestStoragePermissions() {
        Set<String> permissionsToRequest = new HashSet<>();
        // The branches ask for different permissions: three media permissions on API 34+, images
        // and video on API 33, and legacy external storage below that.
        int sdkInt = Build.VERSION.SDK_INT;

        // 根据不同版本检查不同的权限
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14及以上
            // 已有视频或所选媒体的读取权限时，就不需要请求了
            if (videoReadAllowed(null)) {
                // Passing null makes granted() rely only on checkSelfPermission.
                if (callback != null) {
                    callback.onPermissionGranted();
                }
                return;
            }

            // 检查所有媒体权限，包括新的 READ_MEDIA_VISUAL_USER_SELECTED
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else if (sdkInt == Build.VERSION_CODES.TIRAMISU) { // Android 13
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        } else { // Android 12 及以下
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                // WRITE_EXTERNAL_STORAGE is checked only when READ is missing; if READ is granted,
                // WRITE is never requested.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            // 显示权限请求说明
            // 使用 Java Stream API 将字符串集合连接起来
            String permissionNames =
                    permissionsToRequest.stream().map(this::getPermissionName).collect(Collectors.joining("、"));
            // Names come from a HashSet, so their order in the message is unspecified. The
            // callback runs later, from handlePermissionResult, and only if access is granted.
            // Cancel closes the dialog without a callback.
            new AlertDialog.Builder(context).setTitle("请授予权限").setMessage("为处理、分析、导出网球视频，请授予" + permissionNames + "权限").setPositiveButton("去授权", (dialog, which) -> requestMissingPermissions(permissionsToRequest, dialog, which)).setNegativeButton("取消", StoragePermissionHelper::dismissStorageDialog).show();
        } else if (callback != null) {
            callback.onPermissionGranted();
        }
    }

    /**
     * A TRUE entry in the result map wins; a missing or false entry falls back to the current
     * system state.
     */
    private boolean granted(Map<String, Boolean> result, String permission) {
        if (result != null && Boolean.TRUE.equals(result.get(permission))) return true;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean videoReadAllowed(Map<String, Boolean> result) {
        // Below API 34 this is always false, so the caller must use the denied-list path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        return android14VideoReadAllowed(granted(result, Manifest.permission.READ_MEDIA_VIDEO), granted(result, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
    }

    /**
     * API 35 及以上，或 ColorOS 主版本号不低于 16 时，文件选择器跳过存储权限检查。
     */
    public static boolean pickerSkipsStoragePermission() {
        // API level 35 or higher skips the check without reading any property.
        if (Build.VERSION.SDK_INT >= 35) return true;
        // The newer property is read first and the older key second. An unreadable property parses
        // to -1, which fails the test.
        String current = readSystemProperty("ro.build.version.oplusrom");
        if (colorOsMajor(current) >= 16) return true;
        String legacy = readSystemProperty("ro.build.version.opporom");
        return colorOsMajor(legacy) >= 16;
    }

    /** 通过反射读取系统属性，读取失败或为 null 时返回空字符串。 */
    private static String readSystemProperty(String key) {
        // SystemProperties is reached by reflection. Any lookup or invocation failure yields "",
        // which colorOsMajor turns into -1.
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Either permission is enough, so partial "selected media" access counts as allowed.
     */
    public static boolean android14VideoReadAllowed(boolean video, boolean visual) {
        return video || visual;
    }

    /**
     * 提取版本号字符串中第一段连续数字作为主版本号，如 {@code 16.0.0.40(CN01)} 得到 16。
     * 无法解析时返回 -1。
     */
    public static int colorOsMajor(String version) {
        // Leading non-digits are skipped, so "V15.1" yields 15.
        if (version == null) return -1;
        int i = 0;
        while (i < version.length() && !Character.isDigit(version.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < version.length() && Character.isDigit(version.charAt(i))) {
            i++;
        }
        // The input had no digits at all, for example "" or "abc".
        if (i == start) return -1;
        try {
            // A digit run too long for an int throws here, so the method returns -1.
            return Integer.parseInt(version.substring(start, i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * No-op listener; the AlertDialog closes itself when a button is clicked.
     */
    static void dismissStorageDialog(DialogInterface dialog, int which) {
        ignoreStorageDialog(dialog, which);
    }

    void requestMissingPermissions(Set<String> permissionsToRequest, DialogInterface dialog, int which) {
        // The result arrives asynchronously in handlePermissionResult.
        requestPermissionsLauncher.launch(permissionsToRequest.toArray(new String[0]));
    }

    private static void ignoreStorageDialog(DialogInterface dialog, int which) {
    }

    /**
     * WRITE_EXTERNAL_STORAGE and any other key fall to the generic label.
     */
    private String getPermissionName(String permission) {
        switch (permission) {
            case Manifest.permission.READ_MEDIA_VIDEO: return "视频";
            case Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED: return "媒体文件";
            case Manifest.permission.READ_MEDIA_IMAGES: return "照片";
            case Manifest.permission.READ_EXTERNAL_STORAGE: return "文件";
            default: return "存储";
        }
    }

    /**
     * If any denied permission has no rationale to show (for example, it was refused permanently),
     * the method switches to the settings dialog and stops. Otherwise it offers to request the
     * permissions again.
     */
    public void showRationaleDialog(List<String> deniedPermissions) {
        // 检查是否所有权限都可以再次请求
        List<String> shouldShowPermissions = new ArrayList<>();
        for (String permission : deniedPermissions) {
            // Valid only because the constructor stored an AppCompatActivity.
            if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, permission)) {
                shouldShowPermissions.add(permission);
            } else {
                // 如果有任何一个权限被永久拒绝，就显示去设置的对话框
                showGoToSettingsDialog();
                return;
            }
        }

        String permissionNames = deniedPermissions.stream().map(this::getPermissionName).collect(Collectors.joining("、"));
        // At this point shouldShowPermissions holds every denied permission, because the loop
        // returns on the first one that doesn't qualify.
        new AlertDialog.Builder(context).setTitle("请授予权限").setMessage("为处理、分析、导出网球视频，请授予" + permissionNames + "权限").setPositiveButton("去授权", (dialog, which) -> requestRationalePermissions(shouldShowPermissions, dialog, which)).setNegativeButton("取消", StoragePermissionHelper::ignoreRationaleDialog).show();
    }

    void showDeniedMessage(DialogInterface dialog, int which) {
        Toast.makeText(context, "取消授权，后续您可以在设置-应用权限中手动授权。", Toast.LENGTH_LONG).show();
    }

    void requestRationalePermissions(List<String> permissions, DialogInterface dialog, int which) {
        requestPermissionsLauncher.launch(permissions.toArray(new String[0]));
    }

    static void ignoreRationaleDialog(DialogInterface dialog, int which) {
    }

    public void showGoToSettingsDialog() {
        // Confirm opens the app's system details page; cancel only shows a toast, and no callback
        // fires.
        new AlertDialog.Builder(context).setTitle("权限被永久拒绝").setMessage("为处理、分析、导出网球视频，请在应用设置中手动授予文件/视频等权限").setPositiveButton("去设置", (dialog, which) -> openAppSettings(dialog, which)).setNegativeButton("取消", (dialog, which) -> showDeniedMessage(dialog, which)).show();
    }

    void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's package name selects its own details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Same intent as openAppSettings, for callers without a helper instance.
     */
    public static void openAppPermissionSettings(AppCompatActivity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}

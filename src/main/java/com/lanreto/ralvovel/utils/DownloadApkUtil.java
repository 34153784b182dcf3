/*
 * Builds the "new version" prompt for the app and downloads and installs the APK it offers.
 * createUpdateDialog turns a version and change log into a dialog whose buttons report true
 * (update) or false (skip) to a callback. downloadApk runs runDownloadTask on a single background
 * thread, and a static flag blocks a second start while one is running. The task reuses or
 * downloads the file into the public Downloads folder, checks that it is signed like the running
 * app, and hands it to the system installer through a FileProvider URI. The static downloadFile
 * and isDownloading are the only state shared between these steps.
 */
package com.lanreto.ralvovel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

public class DownloadApkUtil{

    /**
     * Read only by createUpdateDialog, to resolve colorPrimary for the "skip" button.
     */
    Context context;
    /**
     * Written by runDownloadTask before anything else touches the file, then read by installApk,
     * so installApk must not run before a task has set it.
     */
    private static File downloadFile;
    /**
     * Set on the calling thread in downloadApk and cleared by runDownloadTask on the background
     * thread, both when it reaches install and in its catch.
     */
    private static boolean isDownloading = false;
    /**
     * One worker thread, so download tasks queued here run strictly one after another and never on
     * the main thread.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    public DownloadApkUtil(Context context){
        this.context = context;
    }

    /**
     * Numbers each entry from 1, so ["A", "B"] becomes "1. A\n2. B\n"; a null or empty list falls
     * back to a single fixed line.
     */
    private SpannableStringBuilder createUpdateContent(List<String> changeLog) {
        SpannableStringBuilder content = new SpannableStringBuilder();
        if (changeLog != null && !changeLog.isEmpty()) {
            for (int i = 0; i < changeLog.size(); i++) {
                content.append((i + 1) + ". ")
                       .append(changeLog.get(i))
                       .append("\n");
            }
        } else {
            content.append("1. 修复一些潜在bug");
        }
        // Bolds the whole text, from index 0 to its final length, after all lines have been
        // appended.
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return content;
    }

    /**
     * fileName becomes the version part of the saved name "tennis-<fileName>.apk"; the activity is
     * kept only for the progress dialog and runOnUiThread, while toasts use the application
     * context.
     */
    public static void downloadApk(Activity activity, String apkUrl, String fileName) {
        final Context appContext = activity.getApplicationContext();

        // A second call while a task is queued or running only shows a toast and returns.
        if (isDownloading) {
            Toast.makeText(appContext, "正在下载中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        isDownloading = true;
        Toast.makeText(appContext, "开始下载更新...", Toast.LENGTH_SHORT).show();
        // The flag is set before queuing, so even a call made before the task starts sees it.
        executorService.execute(() -> runDownloadTask(fileName, activity, apkUrl, appContext));
    }

    /**
     * Called from the download thread once the file has passed the signer check; a missing file
     * only shows a toast.
     */
    private static void installApk(Context context) {
        if (downloadFile == null || !downloadFile.exists()) {
            Toast.makeText(context, "安装包不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".provider", and getUriForFile throws unless a
        // FileProvider with that authority covers the Downloads path.
        Uri uri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".provider",
            downloadFile
        );
        // Without this grant the installer could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed because the context may be the application context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 创建更新对话框
     */
    public SafeDialogFragment createUpdateDialog(
            String version,
            List<String> changeLog,
            boolean isFroceUpdate, 
            Consumer<Boolean> callback
    ) {
        // A forced update gets only the positive button, so the callback can only receive true.
        List<SafeDialogFragment.DialogButton> buttons;
        if (isFroceUpdate){
            buttons = List.of(
                    new SafeDialogFragment.DialogButton("立即更新", Color.parseColor("#FF0000"), true)
            );
        } else{
            buttons = Arrays.asList(
                    new SafeDialogFragment.DialogButton("暂不更新", context.getColor(R.color.colorPrimary), false),
                    new SafeDialogFragment.DialogButton("立即更新", Color.parseColor("#FF0000"), true)
            );
        }

        // The last argument is true only for optional updates, and each button press is forwarded
        // to onUpdateDialogButton.
        return SafeDialogFragment.newInstance(
                version + "更新内容如下",
                createUpdateContent(changeLog),
                buttons,
                button -> onUpdateDialogButton(callback, button),
                !isFroceUpdate
        );
    }

    /**
     * Runs on the executor thread: it clears a stale file, downloads if needed, verifies the
     * signer, then installs, and every exception ends in the catch, which clears isDownloading and
     * reports the error.
     */
    private static void runDownloadTask (String appVersion, Activity activity, String s3url, Context context){
        ProgressDialogHelper progressDialogHelper = null;
        try {
            String apkName = "tennis-" + appVersion + ".apk";
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloadFile = new File(downloadsDir.getPath(), apkName);
            // A file left over from an earlier run is kept only when its package name and
            // signatures match this app; anything else, including an unreadable archive, is
            // deleted so it gets downloaded again.
            if (downloadFile.exists() && !isApkFromSameSigner(context, downloadFile)) {
                downloadFile.delete();
            }
            // 文件已存在且签名与当前应用一致时跳过下载，直接安装
            if (!downloadFile.exists()) {
                // The dialog is created only on this branch, so a reused file installs without any
                // progress UI.
                progressDialogHelper = new ProgressDialogHelper(activity);
                progressDialogHelper.showProgress("下载挥动网球", "0%");
                URL url = new URL(s3url);
                HttpURLConnection connection;
                // 判断是 HTTP 还是 HTTPS 并使用相应的连接类型
                if ("https".equalsIgnoreCase(url.getProtocol())) {
                    // The HTTPS branch differs only by the cast; both branches are used through
                    // the HttpURLConnection API.
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                connection.setRequestMethod("GET");
                // Connecting may take up to 10 s, and each read may wait up to 30 s before failing
                // into the catch.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.connect();
                // This is -1 when the server sends no length, and the fileSize > 0 check below
                // then keeps the dialog from being updated.
                long fileSize = connection.getContentLengthLong();

                // 获取输入流
                try (InputStream inputStream = connection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(downloadFile)) {

                byte[] buffer = new byte[1024];
                int bytesRead;
                long totalBytesRead = 0;
                // Starting at 0 makes the first chunk always pass the one-second check, so the
                // first progress update comes right away.
                long time=0;
                int progress=0;
                // 读取字节流并写入文件，每秒最多刷新一次进度
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    if ((System.currentTimeMillis() - time) > 1000) {
                        time = System.currentTimeMillis();
                        // Example: 5,242,880 of 20,971,520 bytes gives 25, shown as "5MB/20MB" and
                        // "25%".
                        int currentProgress = (int) ((totalBytesRead * 100) / fileSize);
                        if (fileSize > 0) {
                            // The dialog is only updated when the percentage has grown since the
                            // last shown value.
                            if (currentProgress > progress) {
                                progressDialogHelper.updateProgress(currentProgress,
                                        totalBytesRead / 1024 / 1024 + "MB/" + fileSize / 1024 / 1024 + "MB",
                                        currentProgress + "%");
                            }
                            progress = currentProgress;
                        }
                    }
                }

                // 关闭流和文件
                progressDialogHelper.updateProgress(progress,
                        totalBytesRead / 1024 / 1024 + "MB/" + fileSize / 1024 / 1024 + "MB",
                        "100%");
                outputStream.close();
                inputStream.close();
                } finally {
                // Runs whether or not the copy succeeded, after both streams have been closed.
                connection.disconnect();
                }

                // A Toast must be shown from a looper thread, so it is posted to the activity's UI
                // thread.
                activity.runOnUiThread(() -> {
                    showDownloadCompleteToast(context);
                });
                // The dialog only exists when a real download took place. A reused file never
                // shows it. Once dismissed, a later failure is reported by toast.
                progressDialogHelper.dismiss();
                progressDialogHelper = null;
            }
            // This check runs for both downloaded and reused files, and a failing file is deleted
            // before the SecurityException reaches the catch.
            if (!isApkFromSameSigner(context, downloadFile)) {
                downloadFile.delete();
                throw new SecurityException("安装包签名校验失败");
            }
            // 下载完成后安装
            isDownloading = false;
            // The flag is cleared before installing, so a new download can start even if the
            // installer is then closed.
            installApk(context);
        } catch (Exception e) {
            Logger.e("DOWNLOAD NEW APP", "下载失败: ", e);
            isDownloading = false;
            // If the progress dialog is still showing, the error goes into it; otherwise, when no
            // dialog was opened or it was already dismissed, a toast is posted on the UI thread.
            if (progressDialogHelper != null) {
                progressDialogHelper.showError("下载失败: " + e.getMessage());
            } else {
                activity.runOnUiThread(() -> {
                    showDownloadErrorToast(context, e);
                });
            }
        }
    }
    /**
     * Returns true only when the archive can be parsed, its package name equals this app's, and
     * its signature array equals the installed one element by element in the same order; a lookup
     * failure returns false.
     */
    private static boolean isApkFromSameSigner(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a missing, partial or corrupt APK, which
            // makes this return false.
            if (archiveInfo == null || archiveInfo.signatures == null
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    private static void showDownloadCompleteToast(Context context) {
        Toast.makeText(context, "下载完成，准备安装...", Toast.LENGTH_SHORT).show();
    }
    static void showDownloadErrorToast(Context context, Exception e) {
        Toast.makeText(context, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    /**
     * Passes the button's isPositiveButton flag, true for "立即更新" and false for "暂不更新", to the
     * caller's callback.
     */
    private static void onUpdateDialogButton (
            Consumer<Boolean> callback,
            SafeDialogFragment.DialogButton button){
        callback.accept(button.isPositiveButton);
    }
}

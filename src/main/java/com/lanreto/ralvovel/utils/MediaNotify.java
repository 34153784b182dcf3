/*
 * Asks the system to index a newly written video file in two ways, a scan-file broadcast and
 * MediaScannerConnection. Each has its own try, so a failure in one still lets the other run.
 */
package com.lanreto.ralvovel.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaNotify {

    /**
     * 通知媒体扫描器新视频的存在。
     *
     * @param filePath 视频文件的路径
     * @param context  应用程序的上下文
     */
    public static void notifyMediaScanner(String filePath, Context context) {
        // Method 1: 使用 sendBroadcast
        try {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(filePath));
            scanIntent.setData(contentUri);
            context.sendBroadcast(scanIntent);
        } catch (Exception e) {
            Logger.e("Video Thumbnail", "Error sending broadcast", e);
        }

        // Method 2: 使用 MediaScannerConnection
        try {
            String[] paths = new String[]{filePath};
            // The MIME type is always video/mp4, whatever the file's real format.
            String[] mimeTypes = new String[]{"video/mp4"};
            MediaScannerConnection.scanFile(context, paths, mimeTypes, MediaNotify::logScannedUri);
        } catch (Exception e) {
            Logger.e("Video Thumbnail", "Error using MediaScannerConnection", e);
        }
    }

    /**
     * Receives the scanned path and its content Uri, or null if the scan failed; nothing is
     * recorded.
     */
    static void logScannedUri(String path, Uri uri) {
        if (uri != null) {
            uri.toString();
        }
    }
}

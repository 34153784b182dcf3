package com.lanreto.ralvovel.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.lanreto.ralvovel.api.resp.Tuple3;

import java.io.File;
import java.io.InputStream;

public class MediaFileUtil {
    /**
     * Returns (name, size, timestamp in ms). The timestamp stays null when no source provides one,
     * and the size stays 0 when it cannot be found.
     */
    public static Tuple3<String, Long, Long> getFileInfoFromUri(Context context, Uri uri) {
        String fileName = null;
        long fileSize = 0;
        Long timestamp = null;

        Cursor cursor = null;
        try {
            //  按协议获取文件信息
            if (uri.getScheme().equals("content")) {
                // 对于 content:// 协议，使用 ContentResolver 查询
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            } else if (uri.getScheme().equals("file")) {
                // 对于 file:// 协议，直接访问文件
                File file = new File(uri.getPath());
                if (file.exists()) {
                    fileName = file.getName();
                    fileSize = file.length();
                    timestamp = file.lastModified();
                }
            }

            //  从Cursor获取文件信息（仅对 content:// URI）
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    fileName = cursor.getString(nameIndex);
                }

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1) {
                    fileSize = cursor.getLong(sizeIndex);
                }

                // 按优先级查找时间戳列
                int[] timeColumnPriority = {
                        cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN),
                        cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED),
                        cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                };

                // The first column that exists and holds a positive value wins, in order: date
                // taken, date modified, then document last-modified.
                for (int columnIndex : timeColumnPriority) {
                    if (columnIndex != -1) {
                        try {
                            long timeValue = cursor.getLong(columnIndex);
                            // Values below 10,000,000,000 are treated as seconds. For example,
                            // 1,700,000,000 becomes 1,700,000,000,000 ms, while a value already in
                            // milliseconds is above the threshold and left unchanged.
                            if (timeValue > 0) {
                                // 如果是秒单位，转换为毫秒
                                if (timeValue < 10000000000L) {
                                    timeValue *= 1000;
                                }
                                timestamp = timeValue;
                                break;
                            }
                        } catch (Exception e) {
                            // 继续尝试下一个列
                        }
                    }
                }
            }

            // 备用方案：尝试直接读取文件大小
            if (fileSize <= 0) {
                try {
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        // Read the whole stream and count its bytes to obtain the full size.
                        long total = 0;
                        byte[] buffer = new byte[8192];
                        int read;
                        try {
                            while ((read = is.read(buffer)) != -1) {
                                total += read;
                            }
                        } finally {
                            is.close();
                        }
                        fileSize = total;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            // 确保文件名不为空
            if (TextUtils.isEmpty(fileName)) {
                // A null timestamp gives "video_null.mp4".
                fileName = "video_" + timestamp + ".mp4";
            }

        } catch (Exception e) {
            Logger.e("VideoDetailActivity", "Error retrieving file info", e);
            // 即使出错也返回默认文件名
            if (TextUtils.isEmpty(fileName)) {
                // The current time replaces the timestamp in the fallback name, but only if no
                // name was found before the exception.
                fileName = "video_" + System.currentTimeMillis() + ".mp4";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Tuple3.of(fileName, fileSize, timestamp);
    }

    /**
     * Uses boxed equals for the size, so a null videoSize never matches. A null videoName also
     * gives false, because equalsIgnoreCase(null) returns false.
     */
    public static boolean isSameVideoFile(Context context, Uri videoUri, String videoName, Long videoSize) {
        try {
            Tuple3<String, Long, Long> fileInfo = getFileInfoFromUri(context, videoUri);

            // The name is matched ignoring case, and the size element is compared with videoSize;
            // any exception returns false.
            if (fileInfo.getT1().equalsIgnoreCase(videoName) && fileInfo.getT2().equals(videoSize)) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}

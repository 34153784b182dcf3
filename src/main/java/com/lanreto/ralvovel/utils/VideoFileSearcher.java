/*
 * Finds local video files that match a target name, byte size and optional creation time.
 * setTargetFile must be called first. searchExactMatchFiles then gathers candidates from the
 * MediaStore video table and from a recursive walk of fixed public directories, keeps those
 * isExactMatch accepts, and sorts them newest-modified first. Errors are logged and give a partial
 * or empty list rather than an exception. Two static helpers format sizes and timestamps for
 * display.
 */
package com.lanreto.ralvovel.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanreto.ralvovel.bo.VideoFileInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 视频文件搜索器
 * 根据文件名、大小、创建时间精确匹配视频文件
 */
public class VideoFileSearcher {
    private static final String TAG = "VideoFileSearcher";

    /**
     * Holds the application context rather than the caller's, so a long-lived searcher does not
     * keep an Activity reachable.
     */
    private Context context;
    /**
     * Stays null until setTargetFile runs; while it is null, isExactMatch rejects every file and
     * the search returns an empty list.
     */
    private String targetFileName;
    private long targetFileSize;
    /**
     * Boxed so null can mean no creation time; a null target matches only candidates whose
     * creationTime is also null.
     */
    private Long targetCreationTime;

    public VideoFileSearcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 设置搜索目标参数
     */
    public void setTargetFile(String fileName, long fileSize, Long creationTime) {
        this.targetFileName = fileName;
        this.targetFileSize = fileSize;
        this.targetCreationTime = creationTime;
    }

    /**
     * 在多个目录中搜索匹配的视频文件
     */
    public List<VideoFileInfo> searchExactMatchFiles() {
        List<VideoFileInfo> results = new ArrayList<>();
        // Holds raw candidates from both sources, so a file found in MediaStore and again on disk
        // is checked twice and can appear twice in the results.
        List<VideoFileInfo> allFiles = new ArrayList<>();

        // One try covers collection and filtering, so an exception here is logged and the list
        // returned holds only the matches added before it.
        try {
            // 1. 从媒体库查询
            allFiles.addAll(searchMediaStoreFiles());

            // 2. 从常见目录搜索
            allFiles.addAll(searchCommonDirectories());

            // 3. 过滤和排序
            for (VideoFileInfo file : allFiles) {
                if (isExactMatch(file)) {
                    results.add(file);
                }
            }

            // 按修改时间降序排序
            Collections.sort(results, (first, second) -> Long.compare(second.modifiedTime, first.modifiedTime));

        } catch (Exception e) {
            // Failures are swallowed after logging; callers cannot tell an error from a search
            // that found nothing.
            Logger.e(TAG, "Error searching files", e);
        }

        return results;
    }

    /**
     * 从媒体库搜索文件
     */
    private List<VideoFileInfo> searchMediaStoreFiles() {
        List<VideoFileInfo> results = new ArrayList<>();
        // The column order fixes the indexes 0 to 6 read in the loop below; adding or reordering
        // columns means updating those getLong and getString calls.
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE
        };

        // DATE_MODIFIED is stored in seconds, and this order only affects row order before the
        // in-memory sort.
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = null;
        try {
            // No selection is given, so every row of the external video collection is read and
            // filtered later in memory.
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    sortOrder
            );

            // A null cursor leaves the list empty without logging anything.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The per-row try makes a malformed row get logged and skipped without ending
                    // the loop.
                    try {
                        long id = cursor.getLong(0);
                        String displayName = cursor.getString(1);
                        long size = cursor.getLong(2);
                        // A missing DATE_TAKEN stays null, which isExactMatch treats as no
                        // creation time.
                        Long dateTaken = cursor.isNull(3) ? null : cursor.getLong(3);
                        // Seconds to milliseconds: 1,700,000,000 becomes 1,700,000,000,000,
                        // matching File.lastModified for the final sort.
                        long dateModified = cursor.getLong(4) * 1000; // 转换为毫秒
                        String filePath = cursor.getString(5);
                        String mimeType = cursor.getString(6);

                        // 修正 dateTaken 为毫秒
                        if (dateTaken != null && dateTaken < 10000000000L) {
                            // Values below 10,000,000,000 are taken as seconds and scaled:
                            // 1,700,000,000 becomes 1,700,000,000,000, while a value already in
                            // milliseconds is above the bound and left unchanged.
                            dateTaken *= 1000;
                        }

                        // Appending the row id to the video collection URI gives the item's
                        // content URI, stored next to the DATA path.
                        Uri contentUri = Uri.withAppendedPath(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));

                        // MediaStore 记录传入 contentUri
                        VideoFileInfo videoFile = new VideoFileInfo(displayName, size, dateTaken, contentUri);
                        // Set directly after construction; the final descending sort in
                        // searchExactMatchFiles reads this field.
                        videoFile.modifiedTime = dateModified;
                        videoFile.filePath = filePath;
                        videoFile.mimeType = mimeType;

                        results.add(videoFile);
                    } catch (Exception e) {
                        Logger.w(TAG, "Error parsing media store file", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error querying media store", e);
        } finally {
            // Closed in finally so the cursor is released even if parsing or the query throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * 从常见目录搜索文件
     */
    private List<VideoFileInfo> searchCommonDirectories() {
        List<VideoFileInfo> results = new ArrayList<>();

        // 常见的视频文件存储路径
        String[] commonPaths = {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
                "/storage/emulated/0/Download/",
                "/storage/emulated/0/Videos/",
                "/storage/emulated/0/Movies/",
                "/sdcard/Download/",
                "/sdcard/Movies/"
        };

        // Keyed by canonical path so roots that resolve to the same place, such as the public
        // Download directory and /sdcard/Download/, are walked once; add returns false for a root
        // already seen.
        Set<String> scannedDirs = new HashSet<>();
        for (String path : commonPaths) {
            try {
                File dir = new File(path);
                // getCanonicalPath may throw IOException, which the catch below logs before moving
                // on to the next root.
                if (dir.exists() && dir.isDirectory() && scannedDirs.add(dir.getCanonicalPath())) {
                    searchDirectoryRecursive(dir, results);
                }
            } catch (Exception e) {
                Logger.w(TAG, "Error accessing directory: " + path, e);
            }
        }

        return results;
    }

    /**
     * 递归搜索目录
     */
    private void searchDirectoryRecursive(File directory, List<VideoFileInfo> results) {
        // listFiles returns null when the directory cannot be read, so that branch is logged and
        // skipped instead of ending the walk.
        File[] files = directory.listFiles();
        if (files == null) {
            Logger.w(TAG, "Cannot list files in directory: " + directory.getAbsolutePath());
            return;
        }

        for (File file : files) {
            // Subdirectories are walked with no depth limit, and they are not added to the
            // canonical-path set used for the roots.
            if (file.isDirectory()) {
                // 递归搜索子目录
                searchDirectoryRecursive(file, results);
            } else {
                // 检查是否为视频文件
                if (isVideoFile(file.getName())) {
                    try {
                        // Disk candidates get the absolute path, name, length and last-modified
                        // time, with null passed as the fourth argument.
                        VideoFileInfo videoFile = new VideoFileInfo(
                                file.getAbsolutePath(),
                                file.getName(),
                                file.length(),
                                null,
                                file.lastModified()
                        );
                        results.add(videoFile);
                    } catch (Exception e) {
                        Logger.w(TAG, "Error processing file: " + file.getAbsolutePath(), e);
                    }
                }
            }
        }
    }

    /**
     * 检查是否为视频文件（扩展名判断）
     */
    private boolean isVideoFile(String fileName) {
        // Null or empty names are rejected before lowercasing, which would otherwise throw on
        // null.
        if (TextUtils.isEmpty(fileName)) return false;

        // Locale.ROOT keeps the case folding independent of the device locale, so CLIP.MP4 matches
        // .mp4 everywhere; file contents are never inspected.
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".mp4") ||
                lowerName.endsWith(".avi") ||
                lowerName.endsWith(".mov") ||
                lowerName.endsWith(".mkv") ||
                lowerName.endsWith(".wmv") ||
                lowerName.endsWith(".flv") ||
                lowerName.endsWith(".3gp") ||
                lowerName.endsWith(".webm");
    }

    /**
     * 检查文件是否与目标文件完全匹配
     */
    private boolean isExactMatch(VideoFileInfo file) {
        // A null entry in the candidate list simply fails the match.
        if (file == null) return false;

        // 1. 检查文件名
        if (TextUtils.isEmpty(targetFileName) || TextUtils.isEmpty(file.fileName)) {
            // An empty or missing name on either side never matches, so an unset target rejects
            // everything.
            return false;
        }

        // The name comparison ignores case, so Video.MP4 matches video.mp4.
        if (!targetFileName.equalsIgnoreCase(file.fileName)) {
            return false;
        }

        // 2. 检查文件大小（精确匹配）
        if (targetFileSize != file.fileSize) {
            // Size must be equal to the byte: 1,048,576 against 1,048,577 fails. After name and
            // size agree, creation times decide: if both are set they must be equal, if both are
            // null the file matches, and if only one is set it fails.
            return false;
        }

        // 3. 检查创建时间（仅当双方都有创建时间时才匹配）
        if (targetCreationTime != null && file.creationTime != null) {
            // 精确匹配创建时间
            return targetCreationTime.equals(file.creationTime);
        }

        // 双方都没有创建时间时，文件名和大小已经匹配，则认为匹配
        return targetCreationTime == null && file.creationTime == null;
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long size) {
        // Thresholds are binary: 1023 gives 1023 B, and 1536 gives 1.5 KB.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices.
            return String.format("%.1f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so this bound does
            // not overflow.
            return String.format("%.1f MB", size / (1024.0 * 1024));
        } else {
            // For example, 3,221,225,472 bytes give 3.0 GB.
            return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 格式化时间
     */
    public static String formatDate(long timestamp) {
        // Zero or negative timestamps return a fixed unknown label instead of a 1970 date.
        if (timestamp <= 0) return "未知";

        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe; it uses the default locale and time zone and expects milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }
}

/*
 * Writes timestamped level/tag lines to a daily text file in the app cache "logs" directory. When
 * that day's file passes 5 MB, it moves on to a numbered file. It can also bundle recent files,
 * plus filtered logcat output, into a zip for upload. init must run first: it sets logDir,
 * installs the crash handler, deletes files older than seven days, starts a flush task that runs
 * every 60 seconds, and opens today's file. Each write passes through checkChangeFile, which
 * reopens the writer when the date changes or the byte counter passes the limit; writes only set
 * needsFlush, and the scheduled task or close pushes buffered text to disk.
 */
package com.lanreto.ralvovel.utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.callbacks2.CrashHandler;

import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Logger {
    /**
     * Limit in bytes (5 × 1024 × 1024 = 5,242,880). It is checked against the existing file length
     * when a file is opened and against the running counter on every write.
     */
    private static final int MAX_FILE_SIZE = 5 * 1024 * 1024; // 5MB
    /**
     * Files whose last-modified time is older than this many days are deleted by cleanupOldLogs
     * and left out by getLogFiles.
     */
    private static final int MAX_RETENTION_DAYS = 7;
    private static final int FLUSH_INTERVAL_SECONDS = 60;
    private static final String LOG_FORMAT = "[%s] %s/%s: %s\n";
    private static final String TAG = "Logger";
    /**
     * Byte count of the open file. It starts from the file's length when opened, grows by each
     * appended string's default-charset byte length, and returns to 0 on close.
     */
    private static long currentFileSize = 0;

    /**
     * SimpleDateFormat is not thread-safe; this instance is only used inside the synchronized
     * write method.
     */
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Stays null until init runs and serves as the "already initialised" marker. getLogFiles and
     * zipLogFiles dereference it, so init must come before them.
     */
    private static File logDir;


    private static FileWriter currentWriter;
    private static String currentFileName;
    private static ScheduledExecutorService flushScheduler;
    /**
     * Set after each successful append and cleared by flush, so the periodic task does nothing
     * when no text was written since the last flush.
     */
    private static final AtomicBoolean needsFlush = new AtomicBoolean(false);

    // 初始化，注册定时刷入
    public static void init(Context context) {
        // The outer check skips the lock once set up; the inner check under the lock lets only the
        // first of several concurrent callers do the setup.
        if (logDir == null) {
            synchronized (Logger.class) {
                if (logDir == null) {
                    // 注册全局崩溃处理
                    CrashHandler crashHandler = CrashHandler.getInstance();
                    try {
                        crashHandler.context = context.getApplicationContext();
                        Objects.toString(Thread.getDefaultUncaughtExceptionHandler());
                        // Replaces any previously installed default uncaught-exception handler;
                        // any exception here is swallowed so that the rest of the setup still
                        // runs.
                        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
                        Objects.toString(Thread.getDefaultUncaughtExceptionHandler());
                    } catch (Exception e) {
                    }
                    // 1. 获取内部存储的缓存目录
                    File cacheDir = context.getCacheDir();
                    logDir = new File(cacheDir, "logs");

                    if (!logDir.exists()) {
                        logDir.mkdirs();
                    }
                    // Old files are removed before the scheduler starts and today's file is
                    // opened.
                    cleanupOldLogs();
                    initFlushScheduler();
                    openTodayLogFile();
                }
            }
        }
    }

    // 初始化定时刷入任务
    private static void initFlushScheduler() {
        // A single thread means two scheduled flushes never run at the same time.
        flushScheduler = Executors.newSingleThreadScheduledExecutor();
        // 2. 定时任务：每隔60秒执行一次
        flushScheduler.scheduleAtFixedRate(
                Logger::flush,
                FLUSH_INTERVAL_SECONDS, // 初始延迟：60秒
                FLUSH_INTERVAL_SECONDS,       // 执行周期：60秒
                TimeUnit.SECONDS
        );
    }

    // 2. 根据日期实现定时增加
    private static boolean isTodayFileOpen() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = dateFormat.format(new Date());
        // Returns false before the first open, which makes checkChangeFile open a file. A rotated
        // name such as log_<date>_3.txt also contains the date, so it counts as today's file.
        return currentFileName != null && currentFileName.contains(today);
    }

    private static void openTodayLogFile() {
        // close() shuts the scheduler down, so each reopen after close starts a new one.
        if (flushScheduler == null || flushScheduler.isShutdown()) {
            initFlushScheduler();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = dateFormat.format(new Date());
        String fileName = "log_" + today + ".txt";
        File file = new File(logDir, fileName);

        try {
            // When the size-based reopen happens, the base file is already over the limit, so a
            // numbered file is chosen. For example, if the base file is 5.1 MB and _1 exists,
            // writing moves to _2.
            if (file.exists() && file.length() > MAX_FILE_SIZE) {
                file = getNewLogFile(today);
                fileName = file.getName();
            }
            // Opens in append mode, so reopening a file keeps what was already written.
            currentWriter = new FileWriter(file, true);
            currentFileName = fileName;
        } catch (IOException e) {
        } finally {
            // This runs even when the open fails. A missing file gives length 0, and currentWriter
            // keeps its previous value, which is null after close, so later appends are skipped.
            currentFileSize = file.length();
        }
    }

    // 获取新的日志文件
    private static File getNewLogFile(String today) {
        File file = null;
        // 查找可用序号（最多查找10个）
        int seq = 1;
        // Tries sequence numbers 1 to 10 and stops at the first name that does not exist. If all
        // ten exist, the loop ends at _10 and writing continues in that file.
        while (seq <= 10) {
            String fileName = "log_" + today + "_" + seq + ".txt";
            file = new File(logDir, fileName);
            if (!file.exists()) {
                break;
            }
            seq++;
        }

        // 如果找不到可用序号，使用最后一个文件（第10个）
        if (file != null) {
            return file;
        } else {
            return new File(logDir, "log_" + today + "_10.txt");
        }
    }

    // 清理旧日志
    private static void cleanupOldLogs() {
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the 24L literal keeps the product in long
        // arithmetic.
        long cutoffTime = new Date().getTime() - (MAX_RETENTION_DAYS * 24L * 60 * 60 * 1000);
        File[] files = logDir.listFiles();

        if (files != null) {
            for (File file : files) {
                // Decides by modification time, not by the date in the name, and looks at every
                // entry in the directory, zips included.
                if (file.lastModified() < cutoffTime) {
                    file.delete();
                }
            }
        }
    }

    // 将缓冲的日志刷入文件
    private static void flush() {
        // A cheap unlocked check comes first. getAndSet under the lock clears the flag once, so a
        // write that sets it again afterwards is flushed on the next run.
        if (needsFlush.get() && currentWriter != null) {
            synchronized (Logger.class) {
                if (needsFlush.getAndSet(false) && currentWriter != null) {
                    try {
                        currentWriter.flush();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    // 基础日志方法
    private static synchronized void write(String level, String tag, String message) {
        // Produces "[HH:mm:ss.SSS] LEVEL/tag: message" followed by a newline.
        String log = "[" + TIME_FORMAT.format(new Date()) + "] "
                + level + "/" + tag + ": " + message + "\n";
        try {
            // Switches files before appending, so the line goes to the correct day's file, or to
            // the next numbered file once the limit is passed.
            checkChangeFile();

            if (currentWriter != null) {
                currentWriter.append(log);
                // Counts encoded bytes rather than chars, so the limit check tracks on-disk size;
                // FileWriter uses the same default charset.
                currentFileSize += log.getBytes().length;
                needsFlush.set(true);
            }
        } catch (Exception e) {
            // Any failure closes and reopens the file. close also stops the scheduler and
            // openTodayLogFile restarts it. The line that failed is not retried.
            close();
            openTodayLogFile();
        }
    }

    /**
     * Appends text as given, with no timestamp, level or added newline. Failures are swallowed
     * without reopening; upload uses this for the logcat dump.
     */
    private static synchronized void write(String msg) {
        try {
            checkChangeFile();

            if (currentWriter != null) {
                currentWriter.append(msg);
                currentFileSize += msg.getBytes().length;
                needsFlush.set(true);
            }
        } catch (Exception e) {
        }
    }

    public static void i(String tag, String message) {
        write("INFO", tag, message);
    }

    public static void w(String tag, String message) {
        write("WARN", tag, message);
    }

    public static void e(String tag, String message) {
        write("ERROR", tag, message);
    }

    public static void d(String tag, String message) {
        // A debug line is kept only when Android's log level for the tag allows DEBUG; with the
        // default INFO level, isLoggable returns false here.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            write("DEBUG", tag, message);
        }
    }

    // 记录错误详情
    public static void e(String tag, String message, Throwable t) {
        StringBuilder sb = new StringBuilder();
        // The stack trace starts on a new line, so the entry spans several lines and only the
        // first carries the time/level prefix.
        sb.append(message).append("\n").append(Log.getStackTraceString(t));
        write("ERROR", tag, sb.toString());
    }

    public static void w(String tag, String message, Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append(message).append("\n").append(Log.getStackTraceString(t));
        write("WARN", tag, sb.toString());
    }

    /**
     * Synchronized and reentrant, so calls from the synchronized write methods take the same lock
     * again without blocking.
     */
    private static synchronized void checkChangeFile() {
        // 每次写入时都检查是否需要新文件
        if (!isTodayFileOpen()) {
            close();
            openTodayLogFile();
        } else if (currentWriter != null && currentFileSize > MAX_FILE_SIZE) {
            close();
            openTodayLogFile();
        }
    }

    // 关闭
    public static void close() {
        // Flushes before closing so buffered text reaches the file; the finally block closes the
        // writer even if flush throws.
        try {
            if (currentWriter != null) {
                try {
                    currentWriter.flush();
                } catch (IOException e) {
                } finally {
                    currentWriter.close();
                }
                // currentFileName is kept. Until the date changes, checkChangeFile's size branch
                // needs a non-null writer, so writes after an external close are skipped rather
                // than reopening the file.
                currentWriter = null;
                currentFileSize = 0;
            }

            if (flushScheduler != null && !flushScheduler.isShutdown()) {
                flushScheduler.shutdown();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // 返回保留期内的日志文件
    public static File[] getLogFiles() {
        // 保留期（MAX_RETENTION_DAYS 天）的起始时间
        long twentyFourHoursAgo = new Date().getTime() - (MAX_RETENTION_DAYS * 24L * 60 * 60 * 1000);

        File[] files = logDir.listFiles();
        if (files != null) {
            // Keeps non-empty files inside the window, newest first, at most 100. There is no name
            // filter, so earlier zips in the directory are included.
            return Arrays.stream(files)
                    .filter(f -> f.lastModified() >= twentyFourHoursAgo && f.length() > 0)
                    .sorted(Comparator.comparingLong(File::lastModified).reversed())
                    .limit(100) // 最多取前100个日志文件
                    .toArray(File[]::new);
        }
        return new File[0];
    }

    public static String getLogcatLogs() {
        String packageName = "";
        try {
            packageName = TennisApp.applicationContext.getPackageName();
            // 获取最近500条日志，后续过滤500条带有包名的日志
            String cmd = "logcat -d -v time -t 500 *:I";
            Process process = Runtime.getRuntime().exec(cmd);

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
            )) {

                StringBuilder logBuilder = new StringBuilder();
                String line;
                logBuilder.append("下面是logcat日志：\n");
                int count = 0;
                while ((line = reader.readLine()) != null && count < 500) {
                    // Only lines containing the package name are kept; count caps the kept lines
                    // at 500.
                    if (!line.contains(packageName)) continue;

                    // 过滤当前应用的日志
                    logBuilder.append(line);
                    logBuilder.append("\n");

                    count++;
                }

                return logBuilder.toString();
            } finally {
                // The logcat process is destroyed after reading, whether or not reading succeeded.
                process.destroy();
            }

        } catch (Exception e) {
            // Any failure returns a fixed message instead of throwing, so upload still proceeds.
            return "无法获取logcat日志";
        }
    }

    // 打包日志
    public static File zipLogFiles() throws IOException {
        File[] files = getLogFiles();
        if (files == null || files.length == 0) return null;

        for (File file : files) {
            // Zips left from earlier uploads are deleted here; they stay in the array, but the
            // exists check in the loop below skips them.
            if (file.getName().endsWith(".zip")) {
                file.delete();
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault());
        File outputDir = logDir;
        // The name has minute precision. A second zip created in the same minute reuses the path,
        // and FileOutputStream truncates it.
        String logsZipFileName = "logs_" + sdf.format(new Date()) + ".zip";
        File outputFile = new File(outputDir, logsZipFileName);

        // 创建一个用于缓存输入数据的 byte[] 数组
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile))) {
            byte[] buffer = new byte[1024]; // 定义缓冲区大小

            for (File file : files) {
                if (!file.exists()) continue;

                try (FileInputStream fis = new FileInputStream(file)) {
                    // Entries use the bare file name, so the archive has no folders.
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                }
            }
        }

        return outputFile;
    }

    /**
     * The flow appends logcat to the current log, flushes it, zips recent files, and posts them
     * with the device model as a text part; crashLog picks the endpoint. consumer is called once,
     * either directly on an early failure or later from the Retrofit callback.
     */
    public static void upload(boolean crashLog, java.util.function.Consumer<Boolean> consumer) {
        try {
            // 1. 追加logcat
            write(getLogcatLogs());
            // write(msg) set needsFlush, so this flush puts the logcat text on disk before the zip
            // reads the file.
            flush();

            // 2. 打包日志文件
            File zipFile = zipLogFiles();
            if (zipFile == null || !zipFile.exists()) {
                consumer.accept(false);
                return;
            }

            // 3. 创建multipart请求
            RequestBody titleBody = RequestBody.create(Build.MODEL, MediaType.parse("text/plain"));
            RequestBody requestFile = RequestBody.create(zipFile, MediaType.parse("application/zip"));
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", zipFile.getName(), requestFile);

            // 4. 发起请求
            ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
            // Both endpoints take the same two parts; only the target differs.
            Call<BaseResult<String>> call = crashLog ? api.logCrashFeedback(titleBody, filePart) : api.logFeedback(titleBody, filePart);

            call.enqueue(new Callback<BaseResult<String>>() {
                @Override
                public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                    // The zip is deleted on both success and failure.
                    zipFile.delete();
                    zipFile.getName();
                    // Success needs an HTTP 2xx status, a non-null body and a body reporting
                    // success; anything else gives false.
                    if (response.isSuccessful() && response.body() != null && response.body().ifSuccess()) {
                        consumer.accept(true);
                    } else {
                        // 获取错误信息
                        if (response.body() != null) {
                            response.body().getMsg();
                        } else {
                            response.message();
                        }
                        consumer.accept(false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                    // A network error is written to the log file itself before reporting false.
                    Logger.e("Log Feedback", "上传网络错误: ", t);
                    zipFile.delete();
                    zipFile.getName();
                    consumer.accept(false);
                }
            });
        } catch (Exception e) {
            // Failures before enqueue, such as IO while zipping, are logged and report false.
            e("Upload", "上传异常", e);
            consumer.accept(false);
        }
    }
}

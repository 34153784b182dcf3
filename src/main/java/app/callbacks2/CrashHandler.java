/*
 * Handles uncaught exceptions by showing a toast, logging a crash event and building a multi-line
 * crash report, then asking the logger to upload it before ending the process. The singleton's
 * context must be assigned before a crash reaches it, because the toast, the package name and the
 * version lookup all use it. activityRef is optional and only adds the current page name. The
 * upload callback and a bounded sleep loop share an AtomicInteger, so the process waits for the
 * upload or for about five seconds, whichever comes first.
 */
package app.callbacks2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import app.session.UserCache;

import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static volatile CrashHandler instance;
    public Context context;
    public WeakReference<Activity> activityRef;

    /**
     * Creates the handler lazily with double-checked locking; the second null check inside the
     * class lock means only one thread constructs it.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    CrashHandler handler = new CrashHandler();
                    Thread.getDefaultUncaughtExceptionHandler();
                    instance = handler;
                }
            }
        }
        return instance;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        thread.getName();
        // A thread without a Looper cannot show a toast; the report below must still run.
        try {
            Toast.makeText(context, "应用发生异常，正在收集错误信息...", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ignored) {
        }

        // A null throwable skips all reporting and goes straight to ending the process.
        if (ex != null) {
            EventLog log = new EventLog("CRASH", "ERROR MSG:" + ex.getMessage(),
                    "系统版本: " + Build.VERSION.RELEASE, Build.BRAND, Build.MODEL,
                    "SDK:" + Build.VERSION.SDK_INT, TennisApp.version);
            EventLogUtil.log(log);
            StringBuilder sb = new StringBuilder();
            
            // 添加时间戳
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sb.append("崩溃时间: ").append(dateFormat.format(new Date())).append("\n");
            
            // 添加用户ID
            sb.append("用户ID: ").append(UserCache.getCachedUser() == null ? "0" : UserCache.getCachedUser().getUserId()).append("\n");
            
            // 添加应用包名
            sb.append("应用包名: ").append(context.getPackageName()).append("\n");
            
            // 添加应用版本
            String versionName = "未知";
            // A missing package entry leaves the placeholder version. Otherwise the format is
            // versionName(versionCode), for example 1.2(12).
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            sb.append("应用版本: ").append(versionName).append("\n");
            
            // 添加设备信息
            sb.append("设备品牌: ").append(Build.BRAND).append("\n");
            sb.append("设备型号: ").append(Build.MODEL).append("\n");
            sb.append("系统版本: ").append(Build.VERSION.RELEASE).append("\n");
            sb.append("SDK版本: ").append(Build.VERSION.SDK_INT).append("\n");
            
            // 添加异常信息
            sb.append("异常类型: ").append(ex.getClass().getName()).append("\n");
            sb.append("异常信息: ").append(ex.getMessage()).append("\n");
            
            // 添加堆栈信息
            sb.append("堆栈信息: \n");
            // Printing into a StringWriter turns the full stack trace, causes included, into text
            // for the report.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            sb.append(sw.toString()).append("\n");
            
            // 添加可能的页面信息（如果有活动引用）
            if (activityRef != null && activityRef.get() != null) {
                sb.append("当前页面: ").append(activityRef.get().getClass().getSimpleName()).append("\n");
            }
            
            Logger.e("Tennis Crash", sb.toString());
            Logger.e("Tennis Crash", "Uncaught exception: ", ex);
            // Starts at 0. The kind 0 DispatchConsumer sets it to 10 when the upload callback
            // fires, which ends the loop below.
            AtomicInteger counter = new AtomicInteger(0);
            Logger.upload(true, new DispatchConsumer(counter, 0));
            // Each pass bumps the counter and sleeps 500 ms, so without a callback the loop runs
            // 10 times, about 5 seconds. If the callback sets 10 during a sleep, the loop exits
            // after that sleep. An interruption only cuts that sleep short, because the counter
            // was already incremented.
            while (counter.get() < 10) {
                try {
                    counter.getAndIncrement();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // 结束进程
        android.os.Process.killProcess(android.os.Process.myPid());
        // Exits with status 10 as a second way to end the process after killProcess.
        System.exit(10);
    }
}

/*
 * Process-wide setup that runs once when the application starts. It stores the application context
 * and registers ApplyInsetsListener for activities. It computes the isEMUI and version statics
 * that other code reads, and creates the AppHelper preferences singleton that MainActivity depends
 * on. Finally it logs the version and the memory class.
 */
package com.lanreto.ralvovel;

import app.session.AppHelper;

import listener.ApplyInsetsListener;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanreto.ralvovel.utils.Logger;

import java.lang.reflect.Method;

public class TennisApp extends Application {
    public static Context applicationContext;
    public static volatile boolean loadModel, loadAudioModel, refreshDetail, refreshHome, refreshMemberInfo, isAnalysis;
    public static volatile String version;
    public static volatile boolean isEMUI;

    private String getAppVersion(){
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            // Formats versionName and versionCode: "1.2.0" and 15 give "1.2.0(15)"; a failed
            // package lookup yields the fallback text.
            return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        }catch (PackageManager.NameNotFoundException ex){
            return "未知版本";
        }
    }

    private boolean isForbiddenEMUI() {
        try {
            // SystemProperties is looked up by reflection; get(key, "") returns the empty default
            // when the property is absent, which falls through to false.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class, String.class);
            String emuiVersion = (String) getMethod.invoke(systemProperties, "ro.build.version.emui", "");
            if (emuiVersion != null && !emuiVersion.isEmpty()) {
                // 打印日志
                 Logger.i("TennisApp", "EMUI版本: " + emuiVersion);
                // 字符串中包含下划线
                if (emuiVersion.contains("_")) { //以方便按 _ 进行切割
                    // Only the part after the first underscore is tested: "abc_11.0.1" gives
                    // "11.0.1" and true, "abc_10.1" gives false, and a value without an underscore
                    // gives false.
                    String[] parts = emuiVersion.split("_");
                    if (parts.length > 1) {
                        return parts[1].startsWith("11.") || parts[1].startsWith("12.");
                    }
                }
            }
            return false; // 默认返回false，避免误判
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure counts as not EMUI, so the app starts normally.
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ApplyInsetsListener());
        isEMUI = isForbiddenEMUI();
        version = getAppVersion();
        // 初始化全局 SharedPreferences 单例
        synchronized (AppHelper.class) {
            // The lock and null check keep an existing instance; all three AppHelper fields
            // receive the same private preferences file.
            if (AppHelper.instance == null) {
                AppHelper helper = new AppHelper(0, false);
                helper.prefs = helper.target = helper.preferences = getApplicationContext().getSharedPreferences("tennis_auth_pref_release", MODE_PRIVATE);
                AppHelper.instance = helper;
            }
        }
        Logger.init(this); // 初始化Logger
        Logger.i("TennisApp", "系统版本: " + version);

        // 打印可用内存
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();    // 获取应用的最大内存大小
        int largeMemoryClass = activityManager.getLargeMemoryClass();
        Logger.i("TennisApp", "可用内存大小: "+memoryClass+"~"+largeMemoryClass+"MB");
    }
}

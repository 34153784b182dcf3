/*
 * Runs the record tab: it either starts camera capture or picks a local video and sends it through
 * AudioProcessingHelper for analysis. A picked video comes back in onActivityResult, which takes a
 * screen wake lock, shows the progress dialog and calls initVideo. The helper's callbacks then
 * lead to exactly one of three outcomes: success navigates to the detail screen, an error shows
 * and logs the failure, or an existing-video dialog offers to view that video or force
 * reprocessing. The wake lock is released when any of these runs end, and also in onDestroy.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.AppHelper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.StoragePermissionHelper;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

import java.util.function.Consumer;

public class RecordActivity extends AppCompatActivity {
    private static final String TAG = "RecordActivity";
    private static final int REQUEST_CODE_PICK_FILE_VIDEO = 2;
    private static final int REQUEST_CODE_PICK_GALLERY_VIDEO = 3;
    private StoragePermissionHelper storagePermissionHelper;
    private AudioProcessingHelper audioProcessingHelper;
    private ServerApi api;
    private PowerManager.WakeLock wakeLock;
    ProgressDialogHelper progressDialog;

    public RecordActivity() {
        // Built at construction time and reused for every processing run, so the same dialog is
        // updated across progress, success, error and forced reprocessing.
        progressDialog = new ProgressDialogHelper(this);
    }

    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Always passes true: the permission helper's callback carries no result, so callers never see
     * false.
     */
    static void acceptTrue(Consumer<Boolean> granted) {
        granted.accept(true);
    }

    void navigateToAiSummaryActivity() {
        String message;
        long cutoffTime = 1772294400000L; // 2026-03-01 00:00:00 (UTC+8)
        // Before the fixed cutoff the prompt asks for one clip per month; from the cutoff on it
        // asks for up to twelve videos.
        if (System.currentTimeMillis() < cutoffTime) {
            message = "1. 请从您每月的视频中选取一段视频\n" +
                    "2. AI 会自动分析视频并截取精彩回合";
        } else {
            message = "1. 请从选取最多12个网球视频\n" +
                    "2. AI 会自动分析视频并截取精彩回合";
        }

        // Skips showing a dialog on an activity that is finishing or destroyed, because that
        // window can no longer host one.
        if (isFinishing() || isDestroyed()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("AI 视频分析").setMessage(message);
        builder.setPositiveButton("确定", (dialog, which) -> startActivity(new Intent(this, AISummarySettingActivity.class)));
        builder.setNegativeButton("取消", RecordActivity::dismissDialog);
        // -1 is DialogInterface.BUTTON_POSITIVE, so the confirm button is coloured red.
        builder.show().getButton(-1).setTextColor(Color.parseColor("#FF0000"));
    }

    private void navigateToDetail(Activity activity, Class<?> targetClass, String videoId) {
        Intent intent = new Intent(activity, targetClass);
        intent.putExtra("videoId", videoId);
        // The videoId extra names the video to open; noticeBak is always true from this screen.
        intent.putExtra("noticeBak", true);
        activity.startActivity(intent);
    }

    void pickVideoFromFile() {
            // Open the system's file picker using ACTION_OPEN_DOCUMENT
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);          // 只允许本地
            // The persistable flag pairs with takePersistableUriPermission in onActivityResult, so
            // read access can outlast this result.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 创建chooser
            Intent chooser = Intent.createChooser(intent, "选择视频");

            // The chosen file comes back to onActivityResult under REQUEST_CODE_PICK_FILE_VIDEO.
            startActivityForResult(chooser, REQUEST_CODE_PICK_FILE_VIDEO);
    }

    // 请求文档选择器的访问权限
    private void requestDocumentPickerAccess(Consumer<Boolean> callback) {
        // The permission helper is asked for document-picker access, and the callback runs through
        // acceptTrue once the helper reports back.
        this.storagePermissionHelper.setPermissionCallback(() -> acceptTrue(callback));
        this.storagePermissionHelper.checkAndRequestForDocumentPicker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        // This single ServerApi instance is shared with AudioProcessingHelper below.
        this.api = RetrofitClient.getClient().create(ServerApi.class);

        // 初始化底部导航栏
        initNavigate();

        // 初始化权限管理器
        this.storagePermissionHelper = new StoragePermissionHelper(this);

        // 初始化音频服务
        this.audioProcessingHelper = new AudioProcessingHelper(this, this.api);

        View rootLayout = findViewById(R.id.root_layout);
        // 为系统栏留出顶部间距
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            applyTopMargin(rootLayout, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top);
            return insets;
        });

        // 设置点击事件监听器
        findViewById(R.id.tv_take_video).setOnClickListener(v -> {
            // The tutorial flag defaults to true, so the guide is shown until that preference is
            // set to false; the camera opens only after that.
            if (((SharedPreferences) AppHelper.getInstance().preferences).getBoolean("show_tutorial_next_time", true)) {
                startActivity(new Intent(this, GuideActivity.class));
                return;
            }
            startActivity(new Intent(this, Camera2VideoActivity.class));
        });
        // Both buttons go through the document-picker permission first and ignore the granted
        // value.
        findViewById(R.id.tv_file_video).setOnClickListener(v -> requestDocumentPickerAccess(granted -> pickVideoFromFile()));
        findViewById(R.id.ai_summary).setOnClickListener(v -> requestDocumentPickerAccess(granted -> navigateToAiSummaryActivity()));
    }

    @Override
    public void onDestroy() {
        // Releasing here covers a run that is still in progress when the screen is destroyed, so
        // the lock does not stay held until its timeout.
        super.onDestroy();

        // Release wake lock
        releaseWakeLock();

        // 清理资源
        if (this.audioProcessingHelper != null) {
            this.audioProcessingHelper.destroy();
        }
    }

    public void initNavigate() {
        // 底部导航栏
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);

        // 设置录像菜单项为选中状态
        MenuItem recordItem = bottomNavigationView.getMenu().findItem(R.id.navigation_record);
        // Marks this tab as selected, because the activity is the record page itself.
        recordItem.setChecked(true);

        bottomNavigationView.setOnItemSelectedListener(item -> onNavigationItemSelected(item));
    }

    // 底部导航栏选择处理
    boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.navigation_home) {
            startActivity(new Intent(this, HomeActivity.class));
            // finish() with no transition makes a tab switch replace this screen rather than stack
            // on top of it.
            finish();
            overridePendingTransition(0, 0);
            return true;
        } else if (itemId == R.id.navigation_record) {
            // 当前就是录像页，无需处理
            return true;
        } else if (itemId == R.id.navigation_profile) {
            // 跳转到个人中心页
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        // Returning false for an unknown item tells BottomNavigationView not to mark it as
        // selected.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Both picker request codes are handled here, and the gallery code is recorded as source
        // MEDIA.
        if ((requestCode == REQUEST_CODE_PICK_FILE_VIDEO || requestCode == REQUEST_CODE_PICK_GALLERY_VIDEO) && 
            resultCode == Activity.RESULT_OK && result != null) {
            Uri uri = result.getData();

            if (uri == null) {
                Toast.makeText(this, "无法获取视频文件", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取持久URI权限
            try {
                // This throws SecurityException when the provider gave no persistable grant. The
                // failure is only logged, and processing continues with the temporary read grant.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Logger.e(TAG, "Failed to take persistable URI permission: " + e.getMessage());
            }

            String sourceDesc = requestCode == REQUEST_CODE_PICK_GALLERY_VIDEO ? "MEDIA" : "DOCUMENT";
            // The lock is taken before processing starts. It is released on success, on error, when
            // viewing an existing video, or in onDestroy.
            acquireWakeLock();
            progressDialog.showProgress("视频处理中", "请稍候...");
            // The first attempt never forces reprocessing; only the existing-video dialog passes
            // true.
            initVideo(uri, sourceDesc, false);
        }
    }

    /**
     * 通用视频处理方法
     * @param videoUri 视频URI
     * @param sourceDescription 来源描述
     * @param forceReprocess true-强制重新处理
     */
    private void initVideo(Uri videoUri, String sourceDescription, boolean forceReprocess) {
        // The helper reports progress, a result, an existing video or an error. Each callback goes
        // through runOnUiThread, so the dialogs work from whatever thread the helper calls on.
        audioProcessingHelper.processVideo(
                videoUri,
                sourceDescription,
                forceReprocess,
                (progress, text, detail) -> onVideoProgressUi(progress, text, detail),
                (videoId, rallyResult) -> onVideoRallyResult(videoId, rallyResult),
                videoId -> runOnUiThread(() -> onVideoExistsDialog(videoId, videoUri, sourceDescription)),
                error -> onVideoFailedUi(error)
        );
    }

    /**
     * Acquire wake lock to keep screen on during video analysis
     */
    private void acquireWakeLock() {
        try {
            // The lock is created once and reused for later runs.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        "HomeActivity:VideoAnalysis"
                );
            }
            // A WakeLock is reference-counted by default, and releaseWakeLock releases only once.
            // The isHeld check keeps a second acquire from leaving the lock held after that
            // release.
            if (!wakeLock.isHeld()) {
                // The timeout frees the lock after 30 minutes even if no outcome callback ever
                // runs.
                wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
                Logger.i("VideoDetailActivity", "WakeLock acquired");
            }
        } catch (SecurityException e) {
            Logger.e("VideoDetailActivity", "Failed to acquire wake lock", e);
            Toast.makeText(this, "无法保持屏幕常亮，请检查权限设置", Toast.LENGTH_SHORT).show();
        }
    }

    void applyTopMargin(View view, int topMargin) {
        if (view == null) {
            return;
        }
        // The cast assumes the parent gives this view MarginLayoutParams; any other type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topMargin;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Release wake lock
     */
    private void releaseWakeLock() {
        try {
            // Releasing a lock that is not held throws, so the isHeld check lets several outcome
            // paths call this without harm.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.i("VideoDetailActivity", "WakeLock released");
            }
        } catch (Exception e) {
            Logger.e("VideoDetailActivity", "Failed to release wake lock", e);
        }
    }


    private void onVideoExistsDialog(String videoId, Uri videoUri, String sourceDescription) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must pick a path and the progress dialog and
        // wake lock are settled either way.
        builder.setTitle("视频已存在").setCancelable(false).setMessage("可以点击“强制处理”再处理一次，也可以点击“查看详情”查看之前的视频。")
                .setPositiveButton("查看详情", (dialog, which) -> {
                    progressDialog.dismiss();
                    releaseWakeLock();
                    dialog.dismiss();
                    navigateToDetail(this, VideoDetailActivity.class, videoId);
                })
                .setNegativeButton("强制处理", (dialog, which) -> {
                    // A forced run reuses the progress dialog and the wake lock that are already
                    // held, and it ends through the same callbacks.
                    initVideo(videoUri, sourceDescription, true);
                });

        if (!isFinishing() && !isDestroyed()) {
            AlertDialog dialog = builder.show();
            // -2 is DialogInterface.BUTTON_NEGATIVE, the force-processing button.
            dialog.getButton(-2).setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    private void onVideoReadyNavigate(String videoId, String coverUrl) {
        navigateToDetail(this, VideoDetailActivity.class, videoId);
    }

    void onVideoProgress(int progress, String text, String detail) {
        progressDialog.updateProgress(progress, text, detail);
    }

    void onVideoFailedUi(String message) {
        runOnUiThread(() -> onVideoProcessError(message));
    }

    void onVideoRallyResult(String videoId, AudioRallyResult rallyResult) {
        runOnUiThread(() -> onVideoProcessed(videoId));
    }

    void onVideoProgressUi(int progress, String text, String detail) {
        runOnUiThread(() -> onVideoProgress(progress, text, detail));
    }

    void onVideoProcessError(String error) {
        progressDialog.showError("视频处理失败: " + error);

        // Records the error text together with the OS release, device brand and model, SDK level
        // and the app version.
        EventLogUtil.log(new EventLog("VIDEO_PROCESS_ERROR", error, Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, "SDK:" + Build.VERSION.SDK_INT, TennisApp.version));

        // Release wake lock when processing fails
        releaseWakeLock();
    }

    void onVideoProcessed(String videoId) {
        // Navigation waits for the success dialog's callback instead of happening at once.
        progressDialog.showSuccess("视频处理成功", result -> onVideoReadyNavigate(videoId, result));
        releaseWakeLock();
        // Sets a static flag on the application class once a video has been processed.
        TennisApp.refreshHome = true;
    }

}

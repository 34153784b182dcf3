/*
 * Exports a highlight video from a source video plus clip JSON passed in intent extras, shows
 * progress, and offers sharing afterwards. onCreate validates the extras, turns the path into a
 * Uri, reads the video size and calls startExport. startExport holds a screen-bright wake lock and
 * passes a listener to SegmentedVideoExportHelper.exportHighlight, keeping the returned Runnable
 * for cancelling. Callbacks switch to the UI thread to update progress or show the success or
 * error layout, and both outcomes clear isExporting and release the lock. After success, the share
 * buttons fetch share info from the server, pick the DouYin entry, or null, and hand it to
 * DouyinShareHelper.
 */
package com.lanreto.ralvovel.view;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.ShareResp;
import com.lanreto.ralvovel.utils.DouyinShareHelper;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.MediaNotify;
import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 集锦导出页面
 * 显示导出进度，支持取消、分享到抖音
 */
public class HighlightExportActivity extends AppCompatActivity {

    private static final String TAG = "HighlightExport";

    /**
     * Keys read in onCreate; a missing or empty clip JSON or a missing video path makes the screen
     * finish immediately.
     */
    public static final String EXTRA_VIDEO_PATH = "videoPath";
    public static final String EXTRA_VIDEO_ID = "videoId";
    public static final String EXTRA_HIGHLIGHT_TYPE = "highlightType";
    public static final String EXTRA_CLIP_DATA_JSON = "clipDataJson";

    // UI
    private ProgressBar progressBar;
    private TextView tvStatus;
    private TextView tvExportHint;
    private View successLayout;
    private View errorLayout;
    private TextView tvErrorMsg;
    private TextView btnCancel;
    private TextView btnCancelShare;
    private LinearLayout btnShareDouyin;

    private ImageView videoPreview;

    // 导出后的视频路径
    private String exportedVideoPath;
    private ServerApi serverApi;
    /**
     * Created lazily on the first acquire and reused afterwards; released on success, on error and
     * in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    private SegmentedVideoExportHelper exportHelper;
    /**
     * Returned by exportHighlight; run by the cancel button and by onDestroy, and only while
     * isExporting is true.
     */
    private Runnable cancelExportRunnable;
    /**
     * True from startExport until the success or error callback, or until onDestroy cancels; while
     * true the back button is refused.
     */
    private boolean isExporting = false;

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "HighlightExport");
            }

            if (!wakeLock.isHeld()) {
                // The 3,600,000 ms (one hour) timeout frees the lock on its own if no release path
                // is reached.
                wakeLock.acquire(3600000L); // 1 hour timeout
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "acquireWakeLock failed", e);
        }
    }

    private static void applyBottomMargin(View v, int bottomInset) {
        if (v == null) return;
        // Views whose params are not MarginLayoutParams are skipped instead of cast.
        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = bottomInset;  // 贴着虚拟按钮
        v.setLayoutParams(lp);
    }

    private static void applyTopMargin(View v, int topInset) {
        if (v == null) return;
        if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = topInset;
        v.setLayoutParams(lp);
    }

    private void applyWindowInsets() {
        View root = findViewById(R.id.root_layout);
        // The toolbar and the bottom button container are looked up on every insets dispatch.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> handleWindowInsets(findViewById(R.id.toolbar), findViewById(R.id.bottom_buttons_container), insets));
    }

    /**
     * viaSystem picks the system share path instead of the direct one; douyinShare may be null.
     */
    private void doShare(String videoPath, ShareResp douyinShare, boolean viaSystem) {
        if (viaSystem) {
            DouyinShareHelper.shareVideoViaSystem(HighlightExportActivity.this, videoPath, douyinShare);
        } else {
            DouyinShareHelper.shareVideo(HighlightExportActivity.this, videoPath, douyinShare);
        }
    }

    private void fetchShareInfoAndShare(String videoPath, boolean viaSystem) {
        Call<BaseResult<List<ShareResp>>> call = serverApi.getShareInfo();
        call.enqueue(new Callback<BaseResult<List<ShareResp>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<ShareResp>>> call, Response<BaseResult<List<ShareResp>>> response) {
                // Stays null for an HTTP error, a null or unsuccessful body, null data, or no
                // DouYin entry; sharing still goes ahead.
                ShareResp douyinShare = null;
                if (response.isSuccessful() && response.body() != null
                        && response.body().ifSuccess() && response.body().getData() != null) {
                    for (ShareResp si : response.body().getData()) {
                        // The platform match ignores case, null entries are skipped, and the first
                        // match wins.
                        if (si != null && "DouYin".equalsIgnoreCase(si.getPlatform())) {
                            douyinShare = si;
                            break;
                        }
                    }
                }
                ShareResp finalShareInfo = douyinShare;
                // runOnUiThread makes doShare run on the main thread whichever thread delivers the
                // callback.
                runOnUiThread(() -> doShare(videoPath, finalShareInfo, viaSystem));
            }

            @Override
            public void onFailure(Call<BaseResult<List<ShareResp>>> call, Throwable t) {
                // A network failure still shares, just without share info.
                runOnUiThread(() -> doShare(videoPath, null, viaSystem));
            }
        });
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        tvStatus = findViewById(R.id.tv_status);
        tvExportHint = findViewById(R.id.tv_export_hint);
        successLayout = findViewById(R.id.success_layout);
        errorLayout = findViewById(R.id.error_layout);
        tvErrorMsg = findViewById(R.id.tv_error_msg);
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancelShare = findViewById(R.id.btn_cancel_share);
        btnShareDouyin = findViewById(R.id.btn_share_douyin);

        videoPreview = findViewById(R.id.video_preview);
    }

    private void onBackClicked(View v) {
        // The user must cancel the export first, through the cancel button, which stops the work
        // before finishing.
        if (isExporting) {
            Toast.makeText(this, "请先取消导出再返回", Toast.LENGTH_SHORT).show();
            return;
        }
        finish();
    }

    private void onCancelClicked(View v) {
        // If the export has already ended, the button only closes the screen.
        if (isExporting && cancelExportRunnable != null) {
            cancelExportRunnable.run();
        }
        finish();
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onShareDouyinClicked(View v) {
        // The path is set only in onExportSuccess, so it is null before success and after an
        // error.
        if (exportedVideoPath != null) {
            fetchShareInfoAndShare(exportedVideoPath, false);
        } else {
            Toast.makeText(this, "暂无可分享的视频", Toast.LENGTH_SHORT).show();
        }
    }

    private void onShareSystemClicked(View v) {
        if (exportedVideoPath != null) {
            fetchShareInfoAndShare(exportedVideoPath, true);
        } else {
            Toast.makeText(this, "暂无可分享的视频", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadPreviewImage(String videoId, String highlightType) {
        if (videoId != null && highlightType != null) {
            // The cover comes only from a cached file; for example videoId "v1" and highlightType
            // "t" give highlight_cover_v1_t.jpg. If no such file exists, the preview is left as
            // the layout defines it.
            File cacheFile = new File(getCacheDir(), "highlight_cover_" + videoId + "_" + highlightType + ".jpg");
            if (cacheFile.exists()) {
                Glide.with(this)
                        .load(cacheFile)
                        .centerCrop()
                        .into(videoPreview);
            }
        }
    }

    WindowInsetsCompat handleWindowInsets(View navBar, View btnBtnContainer, WindowInsetsCompat windowInsets) {
        // 系统栏的边距
        Insets insets = windowInsets.getInsets(519);

        applyTopMargin(navBar, insets.top);
        applyBottomMargin(btnBtnContainer, insets.bottom);

        return windowInsets;
    }

    private void onExportError(Throwable error) {
        isExporting = false;
        releaseWakeLock();
        Logger.e(TAG, "导出失败", error);

        progressBar.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);
        tvExportHint.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);

        errorLayout.setVisibility(View.VISIBLE);

        // The text is the error message, followed by ": " and the cause's message when there is a
        // cause. For example, "fail" with cause "io" gives "fail: io".
        String errorMessage = "未知错误";
        if (error != null && error.getMessage() != null) {
            errorMessage = error.getMessage();
        }
        if (error != null && error.getCause() != null) {
            errorMessage += ": " + error.getCause().getMessage();
        }
        tvErrorMsg.setText(errorMessage);

        // On error the share-cancel button becomes a back button; its listener is onCloseClicked,
        // which just finishes.
        btnCancelShare.setVisibility(View.VISIBLE);
        btnCancelShare.setText("返回");
    }


    private void onExportSuccess(String videoPath) {
        isExporting = false;

        releaseWakeLock();

        MediaNotify.notifyMediaScanner(videoPath, this);
        // Stored only after the file is passed to MediaNotify, and it enables the share handlers.
        this.exportedVideoPath = videoPath;

        progressBar.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);
        tvExportHint.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);

        successLayout.setVisibility(View.VISIBLE);
        btnCancelShare.setVisibility(View.VISIBLE);

        if (btnShareDouyin != null) {
            btnShareDouyin.setVisibility(View.VISIBLE);
        }
    }

    private void releaseWakeLock() {
        try {
            // Several paths call this, so the isHeld check avoids releasing a lock that is no
            // longer held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Logger.e(TAG, "releaseWakeLock failed", e);
        }
    }

    private void startExport(String highlightType, String clipDataJson, Uri sourceUri, String videoId, int videoWidth, int videoHeight) {
        isExporting = true;

        acquireWakeLock();

        // Every callback is posted with runOnUiThread, so views are touched only on the main
        // thread.
        cancelExportRunnable = exportHelper.exportHighlight(highlightType, clipDataJson, sourceUri, videoId, videoWidth, videoHeight, 30, new SegmentedVideoExportHelper.ExportProgressListener() {
            @Override
            public void onProgress(float progress) {
                // The float is truncated, so 99.7 is shown as 99.
                runOnUiThread(() -> updateProgress((int) progress));
            }

            @Override
            public void onCompleted(BaseResult<Object> result, String videoPath) {
                runOnUiThread(() -> onExportSuccess(videoPath));
            }

            @Override
            public void onError(Throwable error) {
                runOnUiThread(() -> onExportError(error));
            }
        });
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // For example 0 gives "preparing", 42 gives "导出中 42%", and 100 or more gives "done".
        if (progress < 1) {
            tvStatus.setText("正在准备导出");
        } else if (progress < 100) {
            tvStatus.setText("导出中 " + progress + "%");
        } else {
            tvStatus.setText("导出完成");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_highlight_export);

        // 获取传入参数
        String videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        String highlightType = getIntent().getStringExtra(EXTRA_HIGHLIGHT_TYPE);
        String clipDataJson = getIntent().getStringExtra(EXTRA_CLIP_DATA_JSON);

        // Checked before any views are bound or listeners set, so an invalid launch finishes
        // without starting work.
        if (clipDataJson == null || clipDataJson.isEmpty()) {
            Toast.makeText(this, "剪辑数据无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();

        loadPreviewImage(videoId, highlightType);

        applyWindowInsets();

        serverApi = RetrofitClient.getClient().create(ServerApi.class);
        exportHelper = new SegmentedVideoExportHelper(this, R.drawable.watermark);

        Uri videoUri = null;
        if (videoPath != null) {
            if (videoPath.startsWith("content://") || videoPath.startsWith("http")) {
                videoUri = Uri.parse(videoPath);
            } else {
                videoUri = Uri.fromFile(new File(videoPath));
            }
        }

        // This is null only when no video path extra was given.
        if (videoUri == null) {
            Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        int[] videoSize = SegmentedVideoExportHelper.getVideoSizeFromUri(this, videoUri);
        // Each non-positive dimension falls back on its own; for example {0, 720} gives 1920x720.
        int videoWidth = videoSize[0] > 0 ? videoSize[0] : 1920;
        int videoHeight = videoSize[1] > 0 ? videoSize[1] : 1080;

        // Listeners are attached only after both validation checks have passed.
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        btnCancel.setOnClickListener(this::onCancelClicked);
        btnCancelShare.setOnClickListener(this::onCloseClicked);

        btnShareDouyin.setOnClickListener(this::onShareDouyinClicked);

        findViewById(R.id.btn_share_system).setOnClickListener(this::onShareSystemClicked);

        startExport(highlightType, clipDataJson, videoUri, videoId, videoWidth, videoHeight);
    }

    @Override
    public void onDestroy() {
        // Stops a running export and releases the lock if the screen is closed while an export is
        // still holding it.
        if (isExporting && cancelExportRunnable != null) {
            cancelExportRunnable.run();
            isExporting = false;
        }
        releaseWakeLock();
        super.onDestroy();
    }
}

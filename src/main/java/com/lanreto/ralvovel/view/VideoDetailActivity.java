/*
 * Shows one recorded video's detail screen. It loads the server record for the id passed in the
 * intent, checks that the local file can still be opened, and fills in the cover, frame-rate
 * badge, duration, rally count, backup status and smart-highlight cards. From there it offers
 * playback, on-device rally analysis (the result file is uploaded), rally export, feedback,
 * deletion, relinking a lost local file, cloud backup and restoring from the cloud. videoResp is
 * set by loadVideoData, and most handlers assume it has already been loaded. isReady and
 * videoPrivilege decide whether playing, exporting and highlight cards are allowed, and a
 * single-thread executor runs the blocking highlight fetch and the download.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.req.PreUploadReq;
import com.lanreto.ralvovel.api.req.UpdateVideoUriReq;
import com.lanreto.ralvovel.api.req.VideoFeedbackReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.bo.SmartHighlightClipData;
import com.lanreto.ralvovel.traker.TrackerTennis;
import com.lanreto.ralvovel.traker.VideoAnalysisProgress;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.MediaFileUtil;
import com.lanreto.ralvovel.utils.MediaNotify;
import com.lanreto.ralvovel.utils.RallyExpansionAndMergeUtil;
import com.lanreto.ralvovel.utils.SafeDialogFragment;
import com.lanreto.ralvovel.utils.StoragePermissionHelper;
import com.lanreto.ralvovel.utils.TimeTransformUtil;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

import app.session.AppHelper;
import app.session.UserCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 视频详情页
 * 播放/暂停/上传操作
 */
public class VideoDetailActivity extends AppCompatActivity implements BackupReminderBottomSheet.OnBackupClickListener {


    /**
     * Read from the "videoId" intent extra in onCreate. It is the key for the detail, feedback,
     * delete and analysis-upload requests and for the event logs.
     */
    private String videoId;
    /**
     * Null until the first successful detail reply, then replaced on every reload. Restoring from
     * the cloud and the remote-URL fallback rewrite its video path in place.
     */
    private VideoResp videoResp;
    /**
     * Static, so the package-level getApiService can return it without an instance. Every onCreate
     * overwrites it with a new client, so all instances share the latest one.
     */
    private static ServerApi serverApi;

    // 权限请求码常量
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    /**
     * Passed to startActivityForResult by openFileSelector and matched again in onActivityResult
     * to recognise the document picker's reply.
     */
    private static final int REQUEST_CODE_RESELECT_FILE_VIDEO = 1003;  // 重新选择视频文件 requestCode
    
    // 存储权限Helper类
    private StoragePermissionHelper storagePermissionHelper;

    /**
     * 本地线程池
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    // 分析进度弹窗
    ProgressDialogHelper progressDialog = new ProgressDialogHelper(this, false, cancelled -> {
    });

    private ImageButton btnBack;
    private ImageButton btnPlayPause;
    private LinearLayout btnExport;
    private LinearLayout btnFeedback;
    /**
     * btnAnalyzeAll is bound in initViews. btnReanalyzeAll and its divider live in the more-menu,
     * which moreBtn builds and always hides.
     */
    TextView btnAnalyzeAll, btnReanalyzeAll;
    View btnReanalyzeAllSplit;
    /**
     * Assigned only when moreBtn builds the more-menu, so these stay null until the first
     * successful detail load. They are reassigned on every later load.
     */
    TextView btnRelation;
    View btnRelationSplit;
    TextView uploadStatus,
            tvDuration, tvTime, tvRounds, cutFlag;
    ImageView uploadStatusIc,
            tvImage;
    TextView tvFpsBadge;
    LinearLayout uploadVideo;

    /**
     * 视频是否已就绪（可播放、可导出）
     */
    private boolean isReady = false;

    /**
     * 判断视频是否可访问
     */
    private boolean videoPrivilege = true;

    /**
     * 导出菜单
     */
    BottomSheetDialog bottomSheetExportVideoDialog;
    /**
     * Kept so updateExportMenuParams can refresh the marked-rally count inside the prebuilt export
     * sheet each time it is opened.
     */
    private View exportMenuView;


    /**
     * 智能高光卡片区域
     */
    LinearLayout smartHighlightCards;
    /**
     * Hidden when there are no rallies, and shown by bindHighlightCards only when at least one
     * card exists and the video is ready and accessible.
     */
    ViewGroup smartHighlightSection;

    // 是否可以上传视频
    boolean canUpload = false;

    // 上传进度弹窗
    ProgressDialogHelper uploadProgressDialog = new ProgressDialogHelper(this);
    
    // 上传任务管理
    VODUploadClientImpl uploader;
    /**
     * Serialises rally lists and highlight results into JSON intent extras for the export and
     * highlight-preview screens.
     */
    Gson gson = new Gson();
    
    // 上传状态标志
    AtomicBoolean isUploading = new AtomicBoolean(false);
    
    // 下载状态标志
    AtomicBoolean downloading = new AtomicBoolean(false);
    // WakeLock for keeping screen on during analysis
    private PowerManager.WakeLock wakeLock;


    /**
     * Only the notification request code is handled here, and only a grant produces feedback. A
     * denial, or any other request code, does nothing beyond the superclass call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "已开启通知，可在通知栏查看进度提醒", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Time of the last analysis progress redraw, used for the two-second throttle. Its starting
     * value of zero lets the first progress event through.
     */
    private long lastProcess = 0L;

    /**
     * The upload client and API client are created before the id check, so they exist even when
     * the screen stops early. With no id, the method returns after a toast without binding views,
     * attaching listeners or loading data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化UI组件
        setContentView(R.layout.activity_video_detail);

        // 初始化上传组件
        Context applicationContext = getApplicationContext();
        // Built on the application context rather than the activity.
        uploader = new VODUploadClientImpl(applicationContext);

        serverApi = RetrofitClient.getClient().create(ServerApi.class);
        
        // 初始化存储权限Helper
        storagePermissionHelper = new StoragePermissionHelper(this);

        // 获取传递的视频数据
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
        // Whitespace-only ids count as missing, the same test that uploadVideo and the more-menu
        // actions apply.
        if (videoId == null || videoId.trim().isEmpty()) {
            Toast.makeText(this, "视频ID为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Views must be bound before setupListeners attaches handlers to them. The "noticeBak"
        // extra then decides whether the backup reminder may appear after the load.
        initViews();
        setupListeners();

        // 加载视频数据
        loadVideoData(intent.getBooleanExtra("noticeBak", false));
    }

    /**
     * Only the backup row and feedback button get their listeners here; the rest are set in
     * setupListeners. The export sheet is built once, before any data exists, and its buttons read
     * videoResp only when tapped.
     */
    private void initViews() {
        btnPlayPause = findViewById(R.id.btn_play_pause);
        cutFlag = findViewById(R.id.cut_flag);
        tvImage = findViewById(R.id.tv_image);
        tvFpsBadge = findViewById(R.id.tv_fps_badge);
        btnBack = findViewById(R.id.btn_back);
        btnAnalyzeAll = findViewById(R.id.btn_analyze_all);
        btnExport = findViewById(R.id.btn_export);
        btnFeedback = findViewById(R.id.btn_feedback);
        tvTime = findViewById(R.id.tv_time);
        tvDuration = findViewById(R.id.tv_duration);
        tvRounds = findViewById(R.id.tv_rounds);
        uploadStatus = findViewById(R.id.upload_status_text);
        uploadStatusIc = findViewById(R.id.upload_status_ic);
        uploadVideo = findViewById(R.id.upload_video);
        uploadVideo.setOnClickListener(v -> uploadVideo());
        btnFeedback.setOnClickListener(v -> submitFeedback());
        bottomSheetExportVideoDialog = loadExportMenu(this);

        smartHighlightSection = findViewById(R.id.smart_highlight_section);
        smartHighlightCards = findViewById(R.id.smart_highlight_cards);

        applyWindowInsets();
    }

    /**
     * 顶部工具栏避开状态栏
     */
    private void applyWindowInsets() {
        View root = findViewById(R.id.root_layout);
        // Runs on every insets dispatch, such as rotation or a status bar change. The status-bar
        // height becomes the toolbar's top margin, and the insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            applyTopMargin(findViewById(R.id.toolbar), top);
            return insets;
        });
    }

    /**
     * A missing view is skipped. The cast assumes the toolbar's parent gives it margin layout
     * parameters. Reassigning the parameters is what makes the new margin trigger a layout pass.
     */
    private void applyTopMargin(View view, int topMargin) {
        if (view == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    /**
     * refreshDetail is a global flag raised by other screens. It is cleared before reloading so
     * one request causes one reload, and false is passed so returning here never re-shows the
     * backup reminder.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 监听数据刷新，重新加载视频数据
        if (TennisApp.refreshDetail) {
            TennisApp.refreshDetail = false;
            loadVideoData(false);
        }
    }


    /**
     * The cover image and the play button share jumpToPlay. The export sheet opens only after the
     * local file check passed and while the activity is alive, and its marked count is refreshed
     * just before it is shown.
     */
    private void setupListeners() {

        btnBack.setOnClickListener(v -> finish());

        // 封面图
        tvImage.setOnClickListener(v -> jumpToPlay());

        // 播放
        btnPlayPause.setOnClickListener(v -> {
            jumpToPlay();
        });

        // 精剪分析
        btnAnalyzeAll.setOnClickListener(v -> analysisVideo(false));

        // 导出视频
        btnExport.setOnClickListener(v -> {
            if (isReady && !isFinishing() && !isDestroyed()) {
                updateExportMenuParams();
                bottomSheetExportVideoDialog.show();
            }
        });

    }

    /**
     * When the video is not ready, the relink dialog appears only if relinking or restoring has
     * marked the video inaccessible. While the data is still loading, the tap is ignored without a
     * message. Only the id is passed to the player.
     */
    private void jumpToPlay() {
        if (!isReady) {
            if (!videoPrivilege) {
                relationVideoNotice(false);
            }
            return;
        }

        Intent intent = new Intent(this, VideoPlayActivity.class);
        intent.putExtra("videoId", videoResp.getVideoId());
        startActivity(intent);
    }


    /**
     * off selects the re-analysis wording, otherwise the first fine-cut wording; in the shown code
     * only false is passed. Confirming runs the heap check before analyzeVideoFront. getButton
     * returns the positive button only after show(), which is why the colour is set afterwards and
     * checked for null.
     */
    void analysisVideo(boolean off) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (off) {
            builder.setTitle("重新分析");
            builder.setMessage("是否对分析结果不满意？我们将以最佳模式对视频进行重新分析。\n\n注意：\n" +
                    "1. 分析时长比初次精剪分析更长\n" +
                    "2. 分析完成后，之前的回合剪辑结果将全部被替换");
        } else {
            builder.setTitle("确认分析");
            builder.setMessage("精剪分析将对整个视频进行精确分析，以获得更准确的结果。\n\n注意：\n" +
                    "1. 分析过程需要较大内存（推荐>150MB），请确保设备内存充足（可关闭其他应用）\n" +
                    "2. 分析过程中请不要强行关闭应用");
        }
        builder.setPositiveButton("立即分析", (di, i) -> {
            // 检查内存
            if (checkMemory()) {
                analyzeVideoFront(off);
            }
        });
        builder.setNegativeButton("取消", (di, which) -> di.dismiss());
        AlertDialog dialog = builder.create();
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
            // 设置按钮颜色
            TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
            }
        }
    }

    /**
     * Needs a loaded, readable video and a ready tracker instance, and otherwise only shows a
     * toast. The rally ranges are recomputed from the server rallies with the same off flag. The
     * wake lock and the global isAnalysis flag set here are undone on each of analysisConsumer's
     * end paths.
     */
    private void analyzeVideoFront(boolean off) {
        if (!isReady) {
            Toast.makeText(this, "请等待视频加载完成", Toast.LENGTH_SHORT).show();
            return;
        }

        TrackerTennis tracker = TrackerTennis.getInstance();
        if (tracker == null) {
            Toast.makeText(this, "请稍等，正在加载模型...", Toast.LENGTH_SHORT).show();
            return;
        }

        // 埋点
        EventLogUtil.log(new EventLog("ANALYSIS_VIDEO_FRONT", videoId, "系统版本: " + Build.VERSION.RELEASE,
                Build.BRAND, Build.MODEL, "SDK:" + Build.VERSION.SDK_INT, TennisApp.version));

        // 重新计算剪辑回合
        List<int[]> match = RallyExpansionAndMergeUtil.processRalliesWithExpansionAndMerge(videoResp, off);
        // 申请保持屏幕常亮
        acquireWakeLock();
        TennisApp.isAnalysis = true;
        progressDialog.showProgress("视频处理中...[请勿离开此页面]", "进度：0%");
        // 下发数据开始处理
        tracker.detect(videoId, videoResp.getVideoName(), videoResp.getVideoPath(),
                match, this::analysisConsumer);
    }


    /**
     * Tracker callback with three outcomes: status 0 is progress, 1 is finished, and any other
     * value is a failure. On failure the tracker's message is shown and the wake lock and
     * isAnalysis are released at once.
     */
    private void analysisConsumer(VideoAnalysisProgress progress) {
        if (progress.getStatus() == 0) {
            // 进度更新节流（每2秒更新一次）
            if (System.currentTimeMillis() - lastProcess < 2000) {
                return;
            }
            lastProcess = System.currentTimeMillis();
            // Example: current 30 of total 120 gives 3000 / 120 = 25 percent.
            int percent = (int) Math.floor(progress.getCurrent() * 100 / progress.getTotal());
            // 计算剩余时间
            long i = progress.getCost();
            // The remaining time scales the elapsed cost to the whole job and subtracts what has
            // already passed. With cost 20000 ms, total 120 and current 30: 20000 × 120 / 30 =
            // 80000, minus 20000 leaves 60000 ms, shown as 60 seconds.
            i = (i * progress.getTotal() / progress.getCurrent()) - progress.getCost();
            String text = "剩余 " + TimeTransformUtil.formatSecond((int) (i / 1000));
            progressDialog.updateProgress(percent, "进度：" + percent + "%", text);
        } else if (progress.getStatus() == 1) {
            // 完成
            Logger.i("VideoAnalysisService", "前台本地分析完成，共计耗时：" + progress.getCost() + "ms");
            // The result file goes up as a multipart request with a plain-text video id part. The
            // reply data is not read; a successful HTTP status alone closes the dialog and reloads
            // the detail, so the new rallies appear.
            File file = new File(progress.getResultPath());
            RequestBody videoIdBody = RequestBody.create(videoId, MediaType.parse("text/plain"));
            RequestBody fileRequestBody = RequestBody.create(file, MediaType.parse("text/plain"));
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);
            serverApi.uploadPointFile(videoIdBody, filePart)
                    .enqueue(new Callback<BaseResult<List<Integer[]>>>() {
                        @Override
                        public void onResponse(Call<BaseResult<List<Integer[]>>> call, Response<BaseResult<List<Integer[]>>> response) {
                            // 释放屏幕常亮
                            releaseWakeLock();
                            TennisApp.isAnalysis = false;
                            if (response.isSuccessful()) {
                                // 上传成功，刷新数据
                                progressDialog.dismiss();
                                Toast.makeText(VideoDetailActivity.this, "分析完成", Toast.LENGTH_SHORT).show();
                                loadVideoData(false);
                            } else {
                                progressDialog.showError("分析失败，点击重试 " + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResult<List<Integer[]>>> call, Throwable t) {
                            // 释放屏幕常亮
                            releaseWakeLock();
                            TennisApp.isAnalysis = false;
                            progressDialog.showError("网络异常，请检查网络");
                        }
                    });

        } else {
            // 失败
            EventLogUtil.log(new EventLog("ANALYSIS_VIDEO_ERROR", videoId,
                    "系统版本: " + Build.VERSION.RELEASE, Build.BRAND, Build.MODEL,
                    "SDK:" + Build.VERSION.SDK_INT, TennisApp.version));
            Logger.i("VideoAnalysisService", "本地分析异常，共计耗时：" + progress.getCost() + "ms");
            progressDialog.showError(progress.getMessage());
            TennisApp.isAnalysis = false;
            // 释放屏幕常亮
            releaseWakeLock();
        }
    }

    /**
     * 加载视频数据
     */
    private void loadVideoData(boolean noticeBak) {
        // The reply is ignored once the activity is destroyed. A failed status, a missing body, a
        // business failure or missing data each leave the previous videoResp in place behind a
        // toast. moreBtn runs on every successful load, so the more-menu is rebuilt each time.
        serverApi.getVideoDetail(videoId).enqueue(new Callback<BaseResult<VideoResp>>() {
            @Override
            public void onResponse(Call<BaseResult<VideoResp>> call, Response<BaseResult<VideoResp>> response) {
                if (!isContextValid()) {
                    return;
                }
                if (!response.isSuccessful() || response.body() == null || !response.body().ifSuccess()
                        || response.body().getData() == null) {
                    Toast.makeText(VideoDetailActivity.this, "视频信息不可用", Toast.LENGTH_SHORT).show();
                    return;
                }
                videoResp = response.body().getData();
                Glide.with(VideoDetailActivity.this).load(videoResp.getVideoCover()).into(tvImage);
                showFpsBadge(videoResp.getVideoFps());
                showUploadInfo();
                setTrackerClipText();
                moreBtn();
                tvTime.setText(new java.text.SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(videoResp.getCreateDate()));
                // videoDuration is a numeric string. For example "90.5" is parsed and truncated to
                // 90 for the duration text.
                tvDuration.setText(TimeTransformUtil.formatMinute((int) Float.parseFloat(videoResp.getVideoDuration())));
                tvRounds.setText(String.valueOf(videoResp.getGameRallies() == null ? 0 : videoResp.getGameRallies().size()));
                // With the same "90.5", backup is allowed only if the member's vodDuration exceeds
                // 90500. A missing member leaves canUpload false.
                UserCache.fetchMemberInfo(m -> canUpload = m != null && m.getPrivilegeBalance().getVodDuration() > Double.parseDouble(videoResp.getVideoDuration()) * 1000);

                // 检查本地视频是否可访问
                String videoPath = videoResp.getVideoPath();
                Uri uri = videoPath.startsWith("content://") ? Uri.parse(videoPath) : Uri.fromFile(new File(videoPath));
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    isReady = true;
                } catch (IOException | SecurityException e) {
                    isReady = false;
                    handleDocumentUriPermissionExpired();
                }
                // Highlights load here only for a readable local file. The cloud fallback in
                // handleDocumentUriPermissionExpired loads them itself once it has a remote URL.
                if (isReady) {
                    loadSmartHighlightData(videoResp);
                }
                // The reminder needs both the caller's request and a status that is not UPLOADED,
                // compared ignoring case.
                if (noticeBak && !"UPLOADED".equalsIgnoreCase(videoResp.getVideoUploadStatus())) {
                    showNoticeBak();
                }
            }

            @Override
            public void onFailure(Call<BaseResult<VideoResp>> call, Throwable t) {
                Toast.makeText(VideoDetailActivity.this, "网络错误：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * 提交反馈
     */
    private void submitFeedback() {
        // 创建对话框布局
        LinearLayout layout = new LinearLayout(this);
        // Builds the feedback dialog in code: three radio presets, a multi-line input and a live
        // character counter. Padding and margins are raw pixels.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 10);

        // 添加单选按钮
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        RadioButton radioClipError = new RadioButton(this);
        radioClipError.setText("剪辑回合不准确");
        radioClipError.setId(View.generateViewId());

        RadioButton radioVideoError = new RadioButton(this);
        radioVideoError.setText("视频导出失败");
        radioVideoError.setId(View.generateViewId());

        RadioButton radioOtherError = new RadioButton(this);
        radioOtherError.setText("其他");
        radioOtherError.setId(View.generateViewId());

        radioGroup.addView(radioClipError);
        radioGroup.addView(radioVideoError);
        radioGroup.addView(radioOtherError);
        layout.addView(radioGroup);

        // 添加编辑框
        EditText editText = new EditText(this);
        editText.setHint("请输入您的反馈意见...");
        editText.setMinLines(3);
        editText.setGravity(Gravity.TOP | Gravity.START);
        // 设置编辑框背景
        editText.setBackgroundResource(R.drawable.edittext_bg);

        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextParams.setMargins(0, 20, 0, 30);
        layout.addView(editText, editTextParams);

        // 设置单选按钮监听器
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Picking a preset overwrites anything typed. "其他" clears the field so the user writes
            // their own text.
            if (checkedId == radioClipError.getId()) {
                editText.setText("剪辑回合不准确");
            } else if (checkedId == radioVideoError.getId()) {
                editText.setText("视频导出失败");
            } else {
                editText.setText("");  // 其他
            }
        });

        // 添加字数提示
        TextView wordCountText = new TextView(this);
        wordCountText.setText("0/300");
        wordCountText.setGravity(Gravity.END);
        wordCountText.setTextColor(Color.GRAY);
        wordCountText.setTextSize(12);
        layout.addView(wordCountText);

        // 字数统计
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts every character, spaces included, before trimming. "  abc  " shows 7/300,
                // yet the trimmed text has 3 characters and is rejected at submit as shorter than
                // 5.
                wordCountText.setText(s.length() + "/300");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("意见反馈")
                .setView(layout);

        // 添加提交按钮，点击事件在对话框显示后单独设置，避免点击后自动关闭
        builder.setPositiveButton("提交", null);

        // 添加取消按钮
        builder.setNegativeButton("取消", null);

        // 创建并显示对话框
        AlertDialog dialog = builder.create();
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }

        // 获取提交按钮并修改其行为
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button is replaced after the dialog is built so that failed validation leaves the
        // dialog open.
        okButton.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        // Checks run in order: empty, under 5 characters, over 300 characters, all on the trimmed
        // text. The button is disabled for the request and re-enabled in both callbacks. Only a
        // successful business result closes the dialog and clears the input.
        okButton.setOnClickListener(v -> {
            String trim = editText.getText().toString().trim();
            if (trim.isEmpty()) {
                Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (trim.length() < 5) {
                Toast.makeText(this, "反馈内容至少需要5个字符", Toast.LENGTH_SHORT).show();
                return;
            }
            if (trim.length() > 300) {
                Toast.makeText(this, "反馈内容不能超过300个字符", Toast.LENGTH_SHORT).show();
                return;
            }
            okButton.setEnabled(false);
            okButton.setText("提交中...");
            serverApi.submitFeedback(new VideoFeedbackReq(videoId, trim)).enqueue(new Callback<BaseResult<String>>() {
                @Override
                public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                    okButton.setEnabled(true);
                    okButton.setText("提交");
                    if (response.isSuccessful() && response.body() != null) {
                        BaseResult<String> result = response.body();
                        if (result.ifSuccess()) {
                            Toast.makeText(VideoDetailActivity.this, "反馈成功，感谢您的意见！", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            editText.setText("");
                            return;
                        }
                        // A business failure without a message falls back to showing the numeric
                        // result code.
                        String msg = result.getMsg() != null ? result.getMsg()
                                : "提交失败，错误码: " + result.getCode();
                        Toast.makeText(VideoDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String msg = "服务器响应错误: " + response.code();
                    if (response.errorBody() != null) {
                        try {
                            // The error body can be read only once. A read failure keeps the
                            // message with just the HTTP code.
                            msg = msg + " - " + response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(VideoDetailActivity.this, msg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                    okButton.setEnabled(true);
                    okButton.setText("提交");
                    String msg = "网络错误: " + t.getMessage();
                    // Timeouts and refused connections get fixed wording. Other throwables show
                    // their own message.
                    if (t instanceof SocketTimeoutException) {
                        msg = "请求超时，请检查网络";
                    } else if (t instanceof ConnectException) {
                        msg = "无法连接服务器，请检查网络";
                    }
                    Toast.makeText(VideoDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    Logger.e("Feedback", "网络错误：", t);
                }
            });
        });
    }

    /**
     * The callback is stored on the shared helper, so a later request replaces an earlier pending
     * one. The consumer runs only when the helper calls back and always receives Boolean.TRUE.
     */
    private void requestDocumentPickerAccess(Consumer<Object> consumer) {
        // 设置权限回调
        storagePermissionHelper.setPermissionCallback(() -> consumer.accept(Boolean.TRUE));
        
        // 使用StoragePermissionHelper检查并请求文档访问权限
        storagePermissionHelper.checkAndRequestForDocumentPicker();
    }

    /**
     * Same pattern as requestDocumentPickerAccess, but for storage permissions. The download that
     * follows writes into the public DCIM folder.
     */
    private void requestStoragePermission(Consumer<Object> consumer) {
        // 设置权限回调
        storagePermissionHelper.setPermissionCallback(() -> consumer.accept(Boolean.TRUE));
        
        // 使用StoragePermissionHelper检查并请求存储权限
        storagePermissionHelper.checkAndRequestStoragePermissions();
    }

    /**
     * ACTION_OPEN_DOCUMENT is used so the picked URI can be given a persistable grant in
     * onActivityResult. CATEGORY_OPENABLE limits the choice to items that can be opened as
     * streams.
     */
    private void openFileSelector() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");  // 限制只能选择视频文件
        startActivityForResult(intent, REQUEST_CODE_RESELECT_FILE_VIDEO);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Open dialogs are dismissed so their windows do not outlive the activity. The try block keeps
     * a failing dismiss from skipping the wake lock release and executor shutdown. shutdown lets a
     * running download or highlight task finish but rejects new ones, which is why both submitters
     * check isShutdown first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (bottomSheetExportVideoDialog != null && bottomSheetExportVideoDialog.isShowing()) {
                bottomSheetExportVideoDialog.dismiss();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                uploadProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e("VideoDetailActivity", "onDestroy", e);
        }
        // Release wake lock when activity is destroyed
        releaseWakeLock();
        executorService.shutdown();
    }

    /**
     * Cancelled picks and other request codes are ignored. A matching name and size gets a
     * persistable read grant before the URI is saved on the server. A mismatch marks the video
     * unready and inaccessible, so the next play tap shows the relink dialog again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RESELECT_FILE_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri sourceUri = data.getData();
            if (MediaFileUtil.isSameVideoFile(this, sourceUri, videoResp.getVideoName(), videoResp.getVideoSize())) {
                // 添加持久化的URI权限
                getContentResolver().takePersistableUriPermission(sourceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                updateVideoUriInDatabase(sourceUri.toString());
                return;
            }
            isReady = false;
            videoPrivilege = false;
            Toast.makeText(this, "选择的视频不匹配，请重新选择", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also called from the download worker with the new file path. The local id is read from
     * videoResp. Success hides the relink menu entries and marks the video ready and accessible,
     * and any failure marks it unready and inaccessible.
     */
    private void updateVideoUriInDatabase(String newUriString) {
        String videoId = videoResp.getVideoId();

        UpdateVideoUriReq updateReq = new UpdateVideoUriReq();
        updateReq.setVideoId(videoId);
        updateReq.setVideoPath(newUriString);

        // 通过API更新数据库中的视频URI
        serverApi.updateVideoUri(updateReq).enqueue(new Callback<BaseResult<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                if (response.body() != null && response.body().ifSuccess()) {
                    btnRelation.setVisibility(View.GONE);
                    btnRelationSplit.setVisibility(View.GONE);
                    isReady = true;
                    videoPrivilege = true;
                    Toast.makeText(VideoDetailActivity.this, "视频重新关联成功", Toast.LENGTH_SHORT).show();
                } else {
                    isReady = false;
                    videoPrivilege = false;
                    Toast.makeText(VideoDetailActivity.this, "视频重新关联失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
                isReady = false;
                videoPrivilege = false;
                Toast.makeText(VideoDetailActivity.this, "网络错误：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles a local file that can't be opened. For a backed-up video, sameNode false is sent and
     * the remote URL replaces the video path, so playback, export and highlights use the cloud
     * copy while the status invites a restore. If no URL comes back, or the video is not backed
     * up, the relink flow runs after a toast.
     */
    private void handleDocumentUriPermissionExpired() {
        // 处理云视频
        if ("UPLOADED".equals(videoResp.getVideoUploadStatus())) {
            getRemotePlayUrl(videoResp.getVideoId(), false, remoteUrl -> {
                if (remoteUrl != null && !remoteUrl.isEmpty()) {
                    videoResp.setVideoPath(remoteUrl);
                    isReady = true;
                    uploadStatus.setText("已备份（点此恢复到本地）");
                    loadSmartHighlightData(videoResp);
                    return;
                }
                Toast.makeText(this, "视频授权已过期，请重新关联本地视频", Toast.LENGTH_LONG).show();
                requestDocumentPickerAccess(o -> {
                    relationVideoNotice(true);
                    isReady = false;
                    // Only the cloud branch clears videoPrivilege, so the local-only branch still
                    // leaves jumpToPlay silent.
                    videoPrivilege = false;
                });
            });
            return;
        }
        Toast.makeText(this, "视频授权已过期，请重新关联本地视频", Toast.LENGTH_LONG).show();
        // 请求重新授权
        requestDocumentPickerAccess(o -> {
            relationVideoNotice(true);
            isReady = false;
        });
    }

    /**
     * 从视频中截取指定时间的一帧作为封面缓存到本地，失败返回 null
     */
    private File extractFrameToCache(Uri videoUri, int frameSec, String versionId, String suffix) {
        // The cached JPEG is keyed by the id and suffix only. An existing file is returned without
        // extraction, so a changed cover time for the same video keeps the old image.
        File cached = new File(getCacheDir(), "highlight_cover_" + versionId + "_" + suffix + ".jpg");
        if (cached.exists()) return cached;

        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(this, videoUri);
            // getFrameAtTime takes microseconds, and callers pass coverTimeMs, so 12500 becomes
            // 12,500,000 µs (12.5 s). OPTION_CLOSEST_SYNC returns the nearest sync frame, which
            // may sit slightly away from that time.
            Bitmap bmp = mmr.getFrameAtTime((long) frameSec * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp == null) return null;
            try (FileOutputStream fos = new FileOutputStream(cached)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            // The bitmap is recycled once written, and the retriever is released in finally. Any
            // exception, or a null frame, yields null so the card falls back to a placeholder.
            if (!bmp.isRecycled()) bmp.recycle();
            return cached.exists() ? cached : null;
        } catch (Exception e) {
            Logger.w("VideoDetailActivity", "extractFrameToCache failed", e);
            return null;
        } finally {
            try { if (mmr != null) mmr.release(); } catch (Exception ignore) {}
        }
    }

    /**
     * The sheet shows the file size formatted by formatFileSize. show can throw
     * IllegalStateException once the activity's state is saved, so that case is logged instead of
     * crashing.
     */
    private void showNoticeBak() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // 弹出备份提示BottomSheet
        BackupReminderBottomSheet bottomSheet = new BackupReminderBottomSheet();
        bottomSheet.setSize(formatFileSize(videoResp.getVideoSize()));
        bottomSheet.setOnBackupClickListener(this);
        
        try {
            bottomSheet.show(getSupportFragmentManager(), "backup_reminder");
        } catch (IllegalStateException e) {
            Logger.e("VideoDetailActivity", "无法显示备份提醒对话框", e);
        }
    }

    // The backup reminder calls this, also after the system has rebuilt the sheet with the screen.
    @Override
    public void onBackupClicked() {
        // Same path as tapping the backup row. If this runs after the screen is rebuilt but before
        // the detail reloads, uploadVideo's null check ends it with a toast.
        uploadVideo();
    }

    /**
     * One lock is created lazily and reused. Wake locks count acquisitions by default, so the
     * isHeld check keeps repeated calls from stacking. The timeout is 60 × 60 × 1000 = 3,600,000
     * ms, one hour.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "VideoDetailActivity:VideoAnalysis");
            }
    
            if (!wakeLock.isHeld()) {
                // 设置超时时间，防止意外不释放
                wakeLock.acquire(60 * 60 * 1000L); // 1小时超时
                Logger.i("VideoDetailActivity", "WakeLock acquired");
            }
        } catch (SecurityException e) {
            Logger.e("VideoDetailActivity", "Failed to acquire wake lock", e);
            // 提示用户手动保持屏幕常亮
            Toast.makeText(this, "无法保持屏幕常亮，请检查权限设置", Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * Releases only a held lock, so the several analysis, upload and onDestroy paths can all call
     * it. Because acquire never stacks, one release frees it.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.i("VideoDetailActivity", "WakeLock released");
            }
        } catch (Exception e) {
            Logger.e("VideoDetailActivity", "Failed to release wake lock", e);
        }
    }
    
    /**
     * 检查内存是否充足
     *
     * @return true表示内存充足，false表示内存不足
     */
    private boolean checkMemory() {
        // 获取当前内存使用情况，判断是否充足
        Runtime runtime = Runtime.getRuntime();
        // This measures remaining Java heap headroom, not device RAM. Example: max 256 MB, total
        // 100 MB and free 20 MB give used 80 MB and available 176 MB, which passes.
        long max = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = max - used;

        // 检查可用内存是否大于135MB
        long NEED_MEMORY = 135L * 1024 * 1024; // 135MB，单位：字节
        // The threshold is 135 × 1024 × 1024 = 141,557,760 bytes. The megabyte figures in the
        // toast and log are integer-truncated.
        if (available < NEED_MEMORY) {
            // 内存不足，提示并返回false
            String msg = "设备内存不足" + available / 1024 / 1024 + "MB，请先清理关闭其他应用";
            Logger.e("Video Analysis", "内存不足，可用: " + available / 1024 / 1024 + "MB, 需要内存: 67MB");
            EventLogUtil.log(new EventLog("LOW_MEMORY", (available / 1024 / 1024) + "MB",
                    "系统版本: " + Build.VERSION.RELEASE, Build.BRAND, Build.MODEL,
                    "SDK:" + Build.VERSION.SDK_INT, TennisApp.version));
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * fn receives null for an HTTP failure, a business failure, an empty URL or a network error,
     * and the URL otherwise. sameNode is forwarded unchanged: the cloud fallback sends false and
     * the download sends true.
     */
    private void getRemotePlayUrl(String videoId, boolean sameNode, Consumer<String> fn) {
        serverApi.getRemoteVideoUrl(videoId, sameNode)
                .enqueue(new Callback<BaseResult<String>>() {
                    @Override
                    public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                        if (!response.isSuccessful() || response.body() == null || !response.body().ifSuccess()) {
                            Logger.w("VideoDetailActivity", "getRemoteVideoUrl error:"
                                    + videoId + ", " + (response.body() != null ? response.body().getMsg() : "response null"));
                            // 失败回调
                            fn.accept(null);
                        } else {
                            // A successful reply with an empty URL counts as a failure.
                            if (TextUtils.isEmpty(response.body().getData())) {
                                Logger.w("VideoDetailActivity", "getRemoteVideoUrl null:" + videoId);
                                fn.accept(null);
                                return;
                            }
                            fn.accept(response.body().getData());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                        Logger.w("VideoDetailActivity", "getRemoteVideoUrl network error:" + videoId, t);
                        fn.accept(null);
                    }
                });
    }

    /**
     * The argument is passed to the server as the video id; uploadVideo supplies
     * videoResp.getVideoId(). The flag is set before the remote lookup and cleared when the lookup
     * fails or the worker finishes.
     */
    private void downloadVideo(String url) {
        if (downloading.get()) {
            Toast.makeText(this, "正在下载中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        downloading.set(true);

        // 获取远程链接
        getRemotePlayUrl(url, true, remoteUrl -> {
            if (remoteUrl == null || remoteUrl.isEmpty()) {
                runOnUiThread(() -> Toast.makeText(this, "获取下载链接失败", Toast.LENGTH_SHORT).show());
                downloading.set(false);
                return;
            }
            if (executorService.isShutdown()) {
                return;
            }
            // Runs on the single worker thread, so it queues behind any highlight fetch in
            // progress. The file lands in DCIM under the app folder with the video's name, and an
            // existing partial file's length becomes the resume offset.
            executorService.execute(() -> {
                ProgressDialogHelper helper = new ProgressDialogHelper(this);
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                    File dir = new File(dcimPath, "挥动网球");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, videoResp.getVideoName());
                    long lastUpdate = 0L;
                    long downloaded = 0L;
                    boolean resume = false;
                    if (file.exists()) {
                        downloaded = file.length();
                        resume = downloaded > 0L;
                    }
                    runOnUiThread(() -> Toast.makeText(this, "开始下载视频...", Toast.LENGTH_SHORT).show());
                    helper.showProgress("恢复视频到本地", resume ? "检查已下载部分..." : "正在计算视频大小");

                    URL downloadUrl = new URL(remoteUrl);
                    if ("https".equalsIgnoreCase(downloadUrl.getProtocol())) {
                        connection = (HttpsURLConnection) downloadUrl.openConnection();
                    } else {
                        connection = (HttpURLConnection) downloadUrl.openConnection();
                    }
                    // 已有部分文件时从断点继续下载
                    if (resume) {
                        // Asks only for the bytes after those already on disk. For example, with
                        // 1000 bytes saved the header is "bytes=1000-".
                        connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    }
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("Connection", "close");
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    long totalLength;
                    // With a partial reply (206), the total comes from the text after "/" in
                    // Content-Range, so "bytes 1000-4999/5000" gives 5000. Without that header,
                    // the bytes on disk plus the reply's length are used.
                    if (responseCode == 206) {
                        String contentRange = connection.getHeaderField("Content-Range");
                        if (contentRange != null && contentRange.contains("/")) {
                            totalLength = Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1));
                        } else {
                            totalLength = downloaded + connection.getContentLengthLong();
                        }
                        Logger.i("DOWNLOAD VIDEO", "断点续传: 已下载 " + downloaded + " bytes, 总计 " + totalLength + " bytes");
                    } else if (responseCode == 200) {
                        // A full reply (200) means the server ignored the range, so any partial
                        // file is deleted and the count restarts from zero.
                        totalLength = connection.getContentLengthLong();
                        // 服务端返回完整文件，从头下载
                        if (resume) {
                            file.delete();
                            downloaded = 0L;
                        }
                    } else {
                        throw new IOException("服务器响应错误: " + responseCode);
                    }

                    // An unknown length, reported as -1, or zero fails here before anything is
                    // written.
                    if (totalLength <= 0L) {
                        throw new IOException("无法获取文件大小");
                    }

                    outputStream = new FileOutputStream(file, resume);
                    inputStream = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    // Example: 1,048,576 of 4,194,304 bytes already saved gives 25 percent as the
                    // starting figure.
                    int percent = (int) (downloaded * 100L / totalLength);
                    final int startPercent = percent;
                    final long startLength = downloaded;
                    final long totalSize = totalLength;
                    runOnUiThread(() -> helper.updateProgress(startPercent,
                            startLength / 1024L / 1024L + "MB/" + totalSize / 1024L / 1024L + "MB", startPercent + "%"));
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        downloaded += read;
                        // 进度更新节流（每0.5秒）
                        if (System.currentTimeMillis() - lastUpdate > 500L) {
                            lastUpdate = System.currentTimeMillis();
                            int newPercent = (int) (downloaded * 100L / totalLength);
                            if (newPercent > percent) {
                                final int currentPercent = newPercent;
                                final long currentLength = downloaded;
                                runOnUiThread(() -> helper.updateProgress(currentPercent,
                                        currentLength / 1024L / 1024L + "MB/" + totalSize / 1024L / 1024L + "MB",
                                        currentPercent + "%"));
                                percent = newPercent;
                            }
                        }
                        // Checked after each 4096-byte buffer. An interrupt ends the loop through
                        // the InterruptedException branch.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("下载被用户取消");
                        }
                    }
                    outputStream.flush();
                    final long finalLength = downloaded;
                    runOnUiThread(() -> helper.updateProgress(100,
                            finalLength / 1024L / 1024L + "MB/" + totalSize / 1024L / 1024L + "MB", "100%"));

                    // The downloaded file becomes the video path, is saved on the server and is
                    // announced to the media scanner.
                    videoResp.setVideoPath(file.getAbsolutePath());
                    updateVideoUriInDatabase(videoResp.getVideoPath());
                    MediaNotify.notifyMediaScanner(videoResp.getVideoPath(), this);
                    runOnUiThread(() -> {
                        uploadStatus.setText("已备份");
                        Toast.makeText(this, "本地视频下载完成", Toast.LENGTH_SHORT).show();
                    });
                    helper.dismiss();
                    downloading.set(false);
                } catch (InterruptedException e) {
                    Logger.w("DOWNLOAD VIDEO", "下载被中断", e);
                    // Clearing videoPrivilege means a later tap on the status row goes to the
                    // download branch of uploadVideo again, which resumes from the partial file.
                    videoPrivilege = false;
                    runOnUiThread(() -> {
                        uploadStatus.setText("备份中断（点此继续）");
                        Toast.makeText(this, "下载被取消", Toast.LENGTH_SHORT).show();
                    });
                    downloading.set(false);
                    helper.showError("下载被中断: " + e.getMessage());
                } catch (Exception e) {
                    Logger.e("DOWNLOAD VIDEO", "恢复视频失败: ", e);
                    videoPrivilege = false;
                    runOnUiThread(() -> {
                        uploadStatus.setText("备份中断（点此继续）");
                        Toast.makeText(this, "恢复视频失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                    downloading.set(false);
                    helper.showError("恢复视频失败: " + e.getMessage());
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        Logger.e("DOWNLOAD VIDEO", "关闭资源失败", e);
                    }
                }
            });
        });
    }

    /**
     * Type 3 hides the fine-cut hint area and shows the cut flag instead. Other types show an
     * estimate: duration times the stored analysis_rate, which defaults to "0.35". For example
     * "200" × 0.35 = 70.00 gives 70 seconds to formatSecond.
     */
    private void setTrackerClipText() {
        if (videoResp.getType().intValue() == 3) {
            findViewById(R.id.tracker_clip_area).setVisibility(View.GONE);
            cutFlag.setVisibility(View.VISIBLE);
            return;
        }

        cutFlag.setVisibility(View.GONE);

        int size = videoResp.getGameRallies() == null ? 0 : videoResp.getGameRallies().size();
        // 计算耗时
        String analysisRate = ((SharedPreferences) AppHelper.getInstance().target)
                .getString("analysis_rate", "0.35");
        BigDecimal duration = new BigDecimal(videoResp.getVideoDuration());
        duration = duration.multiply(new BigDecimal(analysisRate));
        String text = TimeTransformUtil.formatSecond(duration.intValue()) + "秒";
        // 高亮“精剪模式”、“更准确”和预计耗时
        TextView textView = findViewById(R.id.tracker_clip);
        text = "使用精剪模式能得到更准确的结果，精剪将对视频所有画面进行识别，效果更好，但耗时更长。当前结果为粗剪模式，共剪辑" + size + "个回合。如需精剪，预计耗时:" + (text);
        SpannableString modelClipText = new SpannableString(text);
        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        // Each span range is found by searching the finished text, so both highlighted phrases
        // must stay in the sentence.
        int startIndex = text.indexOf("精剪模式");
        int endIndex = startIndex + "精剪模式".length();
        modelClipText.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        modelClipText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = text.indexOf("更准确");
        endIndex = startIndex + "更准确".length();
        modelClipText.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        modelClipText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = text.indexOf("预计耗时");
        endIndex = text.indexOf("秒");
        modelClipText.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        modelClipText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(modelClipText);
        findViewById(R.id.tracker_clip_area).setVisibility(View.VISIBLE);
    }


    private void showFpsBadge(BigDecimal fps) {
        if (tvFpsBadge == null) return;
        // Null, zero or negative frame rates hide the badge.
        if (fps == null || fps.signum() <= 0) {
            tvFpsBadge.setVisibility(View.GONE);
            return;
        }
        // Rounds half up, so 29.97 shows as 30 and 59.5 as 60.
        int fpsInt = fps.setScale(0, RoundingMode.HALF_UP).intValue();
        tvFpsBadge.setText(fpsInt + "帧");
        tvFpsBadge.setVisibility(View.VISIBLE);
    }

    /**
     * 根据 videoUploadStatus 设置备份按钮的图标和文案，
     * 未知状态按待备份处理
     */
    private void showUploadInfo() {
        // The status row's text and icon both come from convertUploadStatus.
        Tuple2<String, Integer> uploadStatusInfo = convertUploadStatus(videoResp.getVideoUploadStatus(), videoResp.getVideoSize());
        uploadStatus.setText(uploadStatusInfo.getT1());
        uploadStatusIc.setImageResource(uploadStatusInfo.getT2());
    }

    /**
     * Unlike the ignore-case checks elsewhere, the switch is case-sensitive, so "uploaded" in
     * lower case falls to the pending-backup text.
     */
    private Tuple2<String, Integer> convertUploadStatus(String status, Long size) {
        // A null status is handled like an unknown one. FAILED and any unknown status share the
        // pending-backup text with the file size.
        switch (status == null ? "" : status) {
            case "UPLOADING":
                return Tuple2.of("备份中断，点此继续", R.drawable.uploading);
            case "UPLOADED":
                return Tuple2.of("已备份", R.drawable.uploaded);
            case "FAILED":
            default:
                return Tuple2.of("云备份 " + formatFileSize(size), R.drawable.wait_upload);
        }
    }

    /**
     * 加载智能高光数据
     */
    private void loadSmartHighlightData(VideoResp videoResp) {
        // Runs only when rallies exist and the executor still accepts work; otherwise the section
        // is hidden. Old cards are cleared first, so stale ones disappear while the new fetch is
        // pending.
        if (videoResp.getGameRallies() != null && !videoResp.getGameRallies().isEmpty() && !executorService.isShutdown()) {
            smartHighlightCards.removeAllViews();
            executorService.execute(() -> {
                try {
                    // A blocking call on the worker thread. The frame extraction for both covers
                    // also happens here, before the cards are bound on the UI thread while the
                    // activity is alive.
                    Response<BaseResult<SmartHighlightClipData>> response =
                            serverApi.getSmartHighlight(videoResp.getVideoId()).execute();
                    if (!response.isSuccessful()) {
                        Logger.e("VideoDetailActivity", "getSmartHighlight error:" + response.code());
                        return;
                    }
                    SmartHighlightClipData data = response.body().getData();
                    Uri uri;
                    // The same content-versus-file rule as the readability check in loadVideoData.
                    if (videoResp.getVideoPath().startsWith("content://")) {
                        uri = Uri.parse(videoResp.getVideoPath());
                    } else {
                        uri = Uri.fromFile(new File(videoResp.getVideoPath()));
                    }
                    String id = videoResp.getVideoId();
                    SmartHighlightClipData.ClassicRallyResult classicRally = data.classicRally;
                    File classicCover = classicRally != null
                            ? extractFrameToCache(uri, classicRally.coverTimeMs, id, "CLASSIC") : null;
                    SmartHighlightClipData.EpicMontageResult epicMontage = data.epicMontage;
                    File epicCover = epicMontage != null
                            ? extractFrameToCache(uri, epicMontage.coverTimeMs, id, "EPIC") : null;
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            bindHighlightCards(data.classicRally, data.epicMontage, classicCover, epicCover, videoResp);
                        }
                    });
                } catch (Exception e) {
                    Logger.e("VideoDetailActivity", "getSmartHighlight error", e);
                }
            });
        } else if (smartHighlightSection != null) {
            smartHighlightSection.setVisibility(View.GONE);
        }
    }

    /**
     * Cards are added in a fixed order: classic first, then a spacer only when both exist, then
     * epic. A zero width with weight 1.0 splits the row evenly between cards. The epic duration is
     * narrowed to int to fit bindOneCard.
     */
    void bindHighlightCards(SmartHighlightClipData.ClassicRallyResult classicRally,
            SmartHighlightClipData.EpicMontageResult epicMontage, File classicCover, File epicCover,
            VideoResp videoResp) {
        smartHighlightCards.removeAllViews();
        if (classicRally != null) {
            View card = LayoutInflater.from(this)
                    .inflate(R.layout.item_smart_highlight_card, smartHighlightCards, false);
            bindOneCard(card, classicRally.totalDurationMs, "精彩回合", "Classic Rallies",
                    R.drawable.highlight_tag_blue, classicCover, "CLASSIC", gson.toJson(classicRally), videoResp);
            smartHighlightCards.addView(card,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        // 两张卡片之间的间隔
        if (classicRally != null && epicMontage != null) {
            Space space = new Space(this);
            smartHighlightCards.addView(space, new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.dp_8), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (epicMontage != null) {
            View card = LayoutInflater.from(this)
                    .inflate(R.layout.item_smart_highlight_card, smartHighlightCards, false);
            bindOneCard(card, (int) epicMontage.totalDurationMs, "超燃混剪", "Epic Montage",
                    R.drawable.highlight_tag_orange, epicCover, "EPIC", gson.toJson(epicMontage), videoResp);
            smartHighlightCards.addView(card,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        boolean hasCard = classicRally != null || epicMontage != null;
        // Even with cards built, the section stays hidden unless the video is ready and
        // accessible.
        smartHighlightSection.setVisibility(hasCard && isReady && videoPrivilege ? View.VISIBLE : View.GONE);
    }

    private void bindOneCard(View card, int durationMs, String tagText, String title, int tagBackground,
            File cover, String highlightType, String clipDataJson, VideoResp videoResp) {
        TextView durationView = card.findViewById(R.id.highlight_duration);
        TextView tagView = card.findViewById(R.id.highlight_type_tag);
        ImageView coverView = card.findViewById(R.id.highlight_cover);
        // Example: 95000 ms is 95 seconds, shown as "01:35". Minutes are not capped at 59.
        int seconds = durationMs / 1000;
        durationView.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
        tagView.setText(tagText);
        tagView.setBackgroundResource(tagBackground);
        if (cover != null && cover.exists()) {
            Glide.with(this).load(cover).centerCrop().into(coverView);
        } else {
            coverView.setImageResource(R.drawable.placeholder_video);
        }
        // The preview screen receives the video path as it stands at bind time, plus the type tag
        // and the result JSON.
        card.setOnClickListener(v -> {
            Intent intent = new Intent(this, HighlightPreviewActivity.class);
            intent.putExtra("videoId", videoResp.getVideoId());
            intent.putExtra("videoPath", videoResp.getVideoPath());
            intent.putExtra("highlightType", highlightType);
            intent.putExtra("clipDataJson", clipDataJson);
            startActivity(intent);
        });
    }

    /**
     * Rebuilt on every successful load. Each rebuild creates a new dialog and replaces the
     * more-button listener, so the newest menu is shown. The re-analyse entry and its divider are
     * always hidden here.
     */
    private void moreBtn() {
        BottomSheetDialog menuDialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.delete_video_menu, null);
        menuDialog.setContentView(view);
        if (menuDialog.getWindow() != null) {
            menuDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ((TextView) view.findViewById(R.id.tv_video_name)).setText(videoResp.getVideoName());

        // 复制视频ID
        view.findViewById(R.id.btn_copy_id).setOnClickListener(v -> {
            // Copies the raw id under the clip label "video_id" and closes the menu. A blank id
            // only shows a toast.
            if (videoId != null && !videoId.trim().isEmpty()) {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("video_id", videoId));
                Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                menuDialog.dismiss();
                return;
            }
            Toast.makeText(this, "视频ID不可用", Toast.LENGTH_SHORT).show();
        });

        // 重新关联本地视频
        btnRelation = view.findViewById(R.id.btn_relation);
        btnRelationSplit = view.findViewById(R.id.btn_relation_split);
        btnRelation.setOnClickListener(v -> {
            if (videoId != null && !videoId.trim().isEmpty()) {
                // After the picker permission comes through, the relink guide is shown with the
                // "authorisation expired" wording and the menu is closed.
                requestDocumentPickerAccess(o -> {
                    relationVideoNotice(false);
                    menuDialog.dismiss();
                });
                return;
            }
            Toast.makeText(this, "视频ID不可用", Toast.LENGTH_SHORT).show();
        });

        // 删除视频
        view.findViewById(R.id.btn_delete).setOnClickListener(v -> SafeDialogFragment.showSafe(this,
                SafeDialogFragment.newInstance("删除视频",
                        "确定要删除记录吗，云端视频和数据统计都会被删除，导出到本地相册的视频不受影响",
                        Arrays.asList(new SafeDialogFragment.DialogButton("取消"),
                                new SafeDialogFragment.DialogButton("删除",
                                        getResources().getColor(android.R.color.holo_red_dark), true)),
                        button -> {
                            // Deletion starts only from the confirm button marked positive.
                            if (button.isPositiveButton) {
                                deleteVideo();
                            }
                        }), "delete_video"));
        view.findViewById(R.id.delete_cancel).setOnClickListener(v -> menuDialog.dismiss());

        findViewById(R.id.btn_more).setOnClickListener(v -> {
            if (!isFinishing() && !isDestroyed()) {
                menuDialog.show();
            }
        });

        btnReanalyzeAll = view.findViewById(R.id.btn_reanalyze_all);
        btnReanalyzeAllSplit = view.findViewById(R.id.btn_reanalyze_all_split);
        btnReanalyzeAllSplit.setVisibility(View.GONE);
        btnReanalyzeAll.setVisibility(View.GONE);
    }

    /**
     * On success, the global refreshHome flag tells the home screen to reload, and RESULT_OK goes
     * back to any caller before the screen closes.
     */
    private void deleteVideo() {
        serverApi.deleteVideo(videoId).enqueue(new Callback<BaseResult<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().ifSuccess()) {
                    Toast.makeText(VideoDetailActivity.this, "视频删除成功", Toast.LENGTH_SHORT).show();
                    TennisApp.refreshHome = true;
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                Toast.makeText(VideoDetailActivity.this, "视频删除失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
                Toast.makeText(VideoDetailActivity.this, "网络错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Public and built once from initViews. Each handler reads videoResp when tapped, not when
     * built. The single-rally entry is always hidden.
     */
    public BottomSheetDialog loadExportMenu(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.export_video_menu, null);
        exportMenuView = view;
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        view.findViewById(R.id.export_rally).setVisibility(View.GONE);
        view.findViewById(R.id.btn_export_menu_close).setOnClickListener(v -> dialog.dismiss());
        // 导出标记的回合
        view.findViewById(R.id.export_mark_rally).setOnClickListener(v -> {
            dialog.dismiss();
            // A rally counts as marked only when its favorite flag is non-null and true. A null
            // rally list is passed through, so naviToExportSettings shows its empty message.
            naviToExportSettings(videoResp.getGameRallies() == null ? null
                    : videoResp.getGameRallies().stream()
                    .filter(rally -> rally.getFavorite() != null && rally.getFavorite())
                    .collect(Collectors.toList()));
        });
        // 导出全部回合
        view.findViewById(R.id.export_all_rally).setOnClickListener(v -> {
            dialog.dismiss();
            naviToExportSettings(videoResp.getGameRallies());
        });
        view.findViewById(R.id.tv_cancel_export).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    private void updateExportMenuParams() {
        if (exportMenuView == null) {
            return;
        }
        // Uses the same marked-rally rule as the export handler, so the count matches what will be
        // exported.
        int markedCount = 0;
        if (videoResp != null && videoResp.getGameRallies() != null) {
            for (GameRallyResp rally : videoResp.getGameRallies()) {
                if (rally.getFavorite() != null && rally.getFavorite()) {
                    markedCount++;
                }
            }
        }
        TextView countView = exportMenuView.findViewById(R.id.tv_marked_rounds_count);
        if (countView != null) {
            countView.setText(getString(R.string.export_menu_marked_format, markedCount));
        }
    }

    /**
     * A null or empty list stops with a toast. The frame rate is truncated with intValue, so 29.97
     * goes to export as 29 while the badge shows 30.
     */
    private void naviToExportSettings(List<GameRallyResp> rallies) {
        if (rallies == null || rallies.isEmpty()) {
            Toast.makeText(this, "当前没有回合可导出", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ExportSettingsActivity.class);
        intent.putExtra("videoUri", videoResp.getVideoPath());
        intent.putExtra("videoId", videoResp.getVideoId());
        intent.putExtra("width", videoResp.getVideoWidth());
        intent.putExtra("height", videoResp.getVideoHeight());
        intent.putExtra("videoCover", videoResp.getVideoCover());
        intent.putExtra("rallies", gson.toJson(rallies));
        intent.putExtra("fps", videoResp.getVideoFps().intValue());
        startActivity(intent);
    }

    /**
     * deleted only changes the wording between "may be deleted" and "authorisation expired". The
     * positive button copies the file name to the clipboard before opening the picker, so the user
     * can paste it into the system file search.
     */
    private void relationVideoNotice(boolean deleted) {
        SafeDialogFragment.showSafe(this,
                SafeDialogFragment.newInstance("重新关联本地视频",
                        "本地视频" + (deleted ? "可能已删除" : "授权过期")
                                + "，您需要重新在本地文件系统中搜索并关联。步骤如下：\n"
                                + "1. 点击“关联视频”按钮，会一键复制文件名称，并前往系统文件夹\n"
                                + "2. 在系统文件夹中，点击右上角搜索按钮，粘贴文件名并精确搜索视频\n"
                                + "3. 选中正确的视频文件，即可完成关联（未查找到就是已经删除）\n\n"
                                + "视频文件名: " + videoResp.getVideoName() + "\n",
                        Arrays.asList(new SafeDialogFragment.DialogButton("取消"),
                                new SafeDialogFragment.DialogButton("关联视频",
                                        getResources().getColor(android.R.color.holo_red_dark), true)),
                        button -> {
                            if (button.isPositiveButton) {
                                // 复制文件名，方便在系统文件夹中搜索
                                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                                        .setPrimaryClip(ClipData.newPlainText("video_name", videoResp.getVideoName()));
                                openFileSelector();
                            }
                        }), "relation_video");
    }

    /**
     * WAIT_UPLOAD, FAILED and UPLOADING, ignoring case, lead to a new upload. Any other status,
     * null included, is treated as already backed up. In that case an inaccessible video, or one
     * whose path starts with "http", is restored by download; otherwise only a toast is shown.
     */
    private void uploadVideo() {
        if (videoResp == null || videoId == null || videoId.trim().isEmpty()) {
            Toast.makeText(this, "视频信息不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        String status = videoResp.getVideoUploadStatus();
        if (!"WAIT_UPLOAD".equalsIgnoreCase(status)
                && !"FAILED".equalsIgnoreCase(status)
                && !"UPLOADING".equalsIgnoreCase(status)) {
            // 已备份：本地视频不可用时恢复到本地
            if (!videoPrivilege || videoResp.getVideoPath().startsWith("http")) {
                requestStoragePermission(o -> downloadVideo(videoResp.getVideoId()));
                return;
            }
            Toast.makeText(this, "视频已备份成功", Toast.LENGTH_SHORT).show();
            isUploading.set(false);
            releaseWakeLock();
            return;
        }
        if (isUploading.get()) {
            Toast.makeText(this, "正在备份中，请勿重复点击", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is set before the checks below, and each early exit resets it. After a
        // successful pre-upload request the upload callbacks clear it.
        isUploading.set(true);

        String videoPath = videoResp.getVideoPath();
        Uri uri;
        if (videoPath.startsWith("content://")) {
            uri = Uri.parse(videoPath);
        } else {
            uri = Uri.fromFile(new File(videoPath));
        }
        // 检查视频是否可读
        try {
            // Same readability probe as loadVideoData. A missing file and a revoked permission get
            // different messages.
            InputStream stream = getContentResolver().openInputStream(uri);
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, "视频不存在", Toast.LENGTH_LONG).show();
            isUploading.set(false);
            return;
        } catch (SecurityException e) {
            Logger.w("VideoDetailActivity", "备份时无法访问视频 URI（可能因应用升级或文档权限过期）: " + videoPath, e);
            Toast.makeText(this, "无权限访问该视频，请重新关联本地视频", Toast.LENGTH_LONG).show();
            isUploading.set(false);
            return;
        }

        // canUpload was computed from the member balance during loadVideoData. Free members are
        // offered an upgrade; other members are told to wait for next month.
        if (!canUpload) {
            UserCache.fetchMemberInfo(member -> {
                if (member != null && member.getVip().equalsIgnoreCase("FREE")) {
                    Toast.makeText(this, "备份时长不足，您可升级Pro会员获取15小时/月备份时长", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, "备份时长不足，请下月继续备份视频", Toast.LENGTH_LONG).show();
            });
            isUploading.set(false);
            return;
        }

        // Cancelling, pressing back or tapping outside each clear the upload flag, so the backup
        // row can be tapped again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("备份视频")
                .setMessage("备份视频需要消耗大量流量，请确保已连接wifi，防止流量超用。");
        builder.setCancelable(true);
        builder.setOnCancelListener(di -> {
            isUploading.set(false);
            di.dismiss();
        });
        builder.setNegativeButton("取消", (di, which) -> {
            isUploading.set(false);
            di.dismiss();
        });
        // The screen is kept on from confirmation onward. The upload's end paths release it.
        builder.setPositiveButton("确认备份", (di, which) -> {
            // The pre-upload request carries the id, renewal set to false and the extension
            // derived from the MIME type. Its reply goes to VideoDetailActivity$5, which receives
            // this activity and the request.
            acquireWakeLock();
            di.dismiss();
            PreUploadReq req = new PreUploadReq();
            req.setVideoId(videoId);
            req.setRenewal(false);
            req.setExt(getFileExtensionFromUri(uri));
            serverApi.uploadVideo(req).enqueue(new VideoDetailActivity$5(this, req));
        });
        if (!isFinishing() && !isDestroyed()) {
            builder.show().getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    /**
     * Maps the reported MIME type to an extension: video/mp4 to mp4, video/avi to avi, video/mov
     * and video/quicktime to mov, and video/mpeg to mpg. An unknown or missing type, or an
     * exception, falls back to mp4.
     */
    private String getFileExtensionFromUri(Uri uri) {
        try {
            String type = getContentResolver().getType(uri);
            if (type != null) {
                if (type.equals("video/mp4")) {
                    return "mp4";
                }
                if (type.equals("video/avi")) {
                    return "avi";
                }
                if (type.equals("video/mov")) {
                    return "mov";
                }
                if (type.equals("video/quicktime")) {
                    return "mov";
                }
                if (type.equals("video/mpeg")) {
                    return "mpg";
                }
            }
        } catch (Exception e) {
            Logger.e("VideoDetailActivity", "获取文件扩展名失败", e);
        }
        return "mp4";
    }

    // 将字节数格式化为 GB/MB/KB 文本，用于备份提示
    private String formatFileSize(long bytes) {
        // The largest unit whose value is at least 1 is chosen, with one decimal in the default
        // locale. Examples: 1,610,612,736 bytes gives "1.5GB", 524,288 gives "512.0KB", and 500
        // gives "0.5KB". Zero or negative gives "0B".
        if (bytes <= 0) return "0B";
        final double GB = 1024.0 * 1024.0 * 1024.0;
        final double MB = 1024.0 * 1024.0;
        final double KB = 1024.0;
        if (bytes / GB >= 1) return String.format(Locale.getDefault(), "%.1fGB", bytes / GB);
        if (bytes / MB >= 1) return String.format(Locale.getDefault(), "%.1fMB", bytes / MB);
        return String.format(Locale.getDefault(), "%.1fKB", bytes / KB);
    }

    /**
     * 是否还存活，可以操作相关组件，如Dialog、Toast
     *
     * @return 是否存活
     */
    static VideoResp getVideo(VideoDetailActivity a) { return a.videoResp; }

    /**
     * Returns the static client, which is null until some instance has run onCreate.
     */
    static ServerApi getApiService() { return serverApi; }

    /**
     * Redraws the status row from videoResp as it is, so callers update the upload status there
     * first.
     */
    static void refreshUploadStatus(VideoDetailActivity a) { a.showUploadInfo(); }

    /**
     * Despite its name, this only releases the wake lock.
     */
    static void refreshActionState(VideoDetailActivity a) { a.releaseWakeLock(); }

    /**
     * Checks only for destruction, so replies arriving while the activity is finishing are still
     * applied.
     */
    private boolean isContextValid() {
        return !this.isDestroyed();
    }

}

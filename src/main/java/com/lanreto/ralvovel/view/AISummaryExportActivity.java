/*
 * Runs one export of a highlight summary video for the video id passed in the launching Intent. It
 * fetches the video details from the server, shows a cover or first-frame preview, and hands the
 * summary rallies to SegmentedVideoExportHelper with output parameters taken from the Intent or
 * computed from the rallies. Progress, success and error arrive through a listener and are moved
 * onto the UI thread, where they update the progress views or swap in the success or error layout.
 * The isExporting flag and a screen wake lock span the export: both are taken when it starts and
 * released on success, error or destruction. After success the file goes to the media scanner, its
 * metadata is sent to the server, and the share buttons are wired.
 */
package com.lanreto.ralvovel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.UpdateVideoBasicReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.ShareResp;
import com.lanreto.ralvovel.api.resp.SummaryRallyResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.bo.ExportParam;
import com.lanreto.ralvovel.utils.DouyinShareHelper;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.MediaNotify;
import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.session.AppHelper;
import transition.TransitionType;

/**
 * AI Summary 精彩汇总视频导出界面
 * 功能：从服务器获取视频信息并导出精彩汇总视频
 */
public class AISummaryExportActivity extends AppCompatActivity {

    private static final String TAG = "AISummaryExportActivity";

    // UI组件
    private ProgressBar progressBar;
    private TextView tvStatus;
    private TextView tvVideoSize;
    private TextView tvExportTitle;
    private TextView tvExportHint;
    private LinearLayout successLayout;
    private TextView btnCancel;
    private TextView btnComplete;
    private ImageView videoPreview;

    // 数据
    private VideoResp videoResp;
    /**
     * Segments to stitch, copied from videoResp when the detail request succeeds. Null until then;
     * export only starts once this list is non-null and non-empty, because the detail callback
     * finishes the activity otherwise.
     */
    private List<SummaryRallyResp> summaryRallies;

    private ServerApi api;

    /**
     * Set in onExportSuccess and read by the share button listeners when they are clicked.
     */
    private String exportedFilePath;

    // 视频导出辅助类
    private SegmentedVideoExportHelper exportHelper;

    // WakeLock for keeping screen on during export
    private PowerManager.WakeLock wakeLock;

    /**
     * Set in startExport and cleared on success, error or onDestroy. It stops a second export from
     * starting, makes the back button refuse to leave, and decides whether cancel and onDestroy
     * must stop the helper.
     */
    private boolean isExporting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_summary_export);

        // Without an id there is nothing to fetch, so the activity closes before any view or
        // helper is set up.
        String videoId = getIntent().getStringExtra("videoId");
        if (videoId == null) {
            Toast.makeText(this, "视频ID不能为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views, the export helper and the API client must all exist before getVideoDetail runs:
        // it uses api at once, and its callback touches the views and starts the helper.
        initViews();
        exportHelper = new SegmentedVideoExportHelper(this, R.drawable.watermark);
        api = RetrofitClient.getClient().create(ServerApi.class);
        getVideoDetail(videoId);
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        tvStatus = findViewById(R.id.tv_status);
        tvVideoSize = findViewById(R.id.tv_video_size);
        tvExportTitle = findViewById(R.id.tv_export_title);
        tvExportHint = findViewById(R.id.tv_export_hint);
        successLayout = findViewById(R.id.success_layout);
        btnCancel = findViewById(R.id.btn_cancel);
        btnComplete = findViewById(R.id.btn_complete);
        videoPreview = findViewById(R.id.video_preview);

        // 根布局根据系统栏插入调整上边距
        View rootLayout = findViewById(R.id.root_layout);
        // applyWindowInsets turns the system bar inset into the root layout's top margin, so
        // content is not drawn under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this::applyWindowInsets);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(view -> {
            // 正在导出时不允许退出
            if (isExporting) {
                // Leaving mid-export is refused here; the cancel button is the way out while an
                // export runs.
                Toast.makeText(this, "必须取消正在导出的视频，否则无法退出", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        });

        // 取消按钮
        btnCancel.setOnClickListener(v -> {
            // Stops the helper only when an export is running, then closes either way; onDestroy
            // also cancels if the flag is still set.
            if (isExporting) {
                exportHelper.cancelExport();
            }
            finish();
        });

        // 完成按钮
        btnComplete.setOnClickListener(v -> {
            // 跳转到 AI 汇总页面
            Intent intent = new Intent(this, AISummaryActivity.class);
            // videoResp is null if the details never loaded, so the target screen can receive a
            // null id.
            intent.putExtra("videoId", videoResp != null ? videoResp.getVideoId() : null);
            // If the summary screen is already in the task, the activities above it are cleared
            // and the existing instance receives this Intent instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }

    private void applyTopMargin(View view, int topInset) {
        if (view == null) return;
        // The margin is replaced, not added to, so repeated inset dispatches do not push the view
        // further down. The cast assumes the view's parent gives it margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topInset;
        view.setLayoutParams(layoutParams);
    }

    /**
     * 获取视频详情
     */
    private void getVideoDetail(String videoId) {
        // Retrofit runs this request in the background; exactly one of onResponse or onFailure is
        // called later.
        api.getVideoDetail(videoId).enqueue(new Callback<BaseResult<VideoResp>>() {
            @Override
            public void onResponse(Call<BaseResult<VideoResp>> call, Response<BaseResult<VideoResp>> response) {
                // The user may have left while the details were loading; nothing is started then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                BaseResult<VideoResp> baseResult = response.body();
                if (baseResult != null && baseResult.ifSuccess()) {
                    videoResp = baseResult.getData();
                    summaryRallies = videoResp != null ? videoResp.getSummaryRallies() : null;

                    // 检查视频数据是否完整
                    if (videoResp == null || summaryRallies == null || summaryRallies.isEmpty()) {
                        // A response without rallies gives nothing to stitch, so the user is told
                        // and the screen closes instead of starting an empty export.
                        Toast.makeText(AISummaryExportActivity.this, "视频数据不完整", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    // The preview is requested first so it shows while the export runs;
                    // startExport then begins encoding at once with no user action.
                    loadCoverForPreview();
                    startExport();
                } else {
                    // Reached on a null body (for example a non-2xx HTTP response) or a
                    // server-side failure flag; the server message is shown only when a body
                    // exists.
                    Toast.makeText(AISummaryExportActivity.this, "获取视频失败: " +
                            (baseResult != null ? baseResult.getMsg() : "未知错误"), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<BaseResult<VideoResp>> call, Throwable t) {
                // Transport errors such as no network end the screen; there is no retry.
                Toast.makeText(AISummaryExportActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void loadCoverForPreview() {
        String coverUrl = videoResp != null ? videoResp.getVideoCover() : null;
        // A cover URL that is blank after trimming counts as absent, so the code falls back to a
        // frame from the first segment.
        if (coverUrl != null && !coverUrl.trim().isEmpty()) {
            Glide.with(this)
                    .load(coverUrl)
                    .placeholder(R.drawable.placeholder_video)
                    .error(R.drawable.placeholder_video)
                    .centerCrop()
                    .into(videoPreview);
            return;
        }

        // Null here means the first rally has no usable path, which leads to the static
        // placeholder.
        String firstSegmentPath = getFirstSegmentVideoPath();
        if (firstSegmentPath != null && !firstSegmentPath.isEmpty()) {
            loadFirstFrameAsync(firstSegmentPath);
        } else {
            // Neither a cover nor a readable first segment exists, so the generic placeholder is
            // shown.
            Glide.with(this)
                    .load(R.drawable.placeholder_video)
                    .centerCrop()
                    .into(videoPreview);
        }
    }

    private String getFirstSegmentVideoPath() {
        if (summaryRallies == null || summaryRallies.isEmpty()) {
            return null;
        }
        SummaryRallyResp rally = summaryRallies.get(0);
        if (rally == null || rally.getVideoPath() == null) {
            return null;
        }
        String path = rally.getVideoPath();
        if (path.trim().isEmpty()) {
            return null;
        }
        // Remote and content URIs are returned unchecked; only plain file paths are tested for
        // existence before use.
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("content://")) {
            return path;
        }
        File f = new File(path);
        return f.exists() ? path : null;
    }

    private void loadFirstFrameAsync(final String videoPath) {
        // MediaMetadataRetriever blocks while it opens and decodes the source, so this work runs
        // off the UI thread and only the finished bitmap is posted back.
        new Thread(() -> {
            Bitmap frame = null;
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                if (videoPath.startsWith("content://")) {
                    // content URIs need a Context to resolve through the content resolver, while
                    // http(s) URLs use the header-map overload and anything else is treated as a
                    // local path.
                    retriever.setDataSource(this, Uri.parse(videoPath));
                } else if (videoPath.startsWith("http://") || videoPath.startsWith("https://")) {
                    retriever.setDataSource(videoPath, new HashMap<>());
                } else {
                    retriever.setDataSource(videoPath);
                }
                // The time is in microseconds, so 5 asks for the sync frame nearest the very start
                // of the clip.
                frame = retriever.getFrameAtTime(5L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Exception e) {
                Logger.w(TAG, "loadFirstFrame failed: " + videoPath, e);
            } finally {
                // Released in finally so the native resources are freed even when opening or
                // decoding threw.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                        Logger.w(TAG, "release retriever failed", ignored);
                    }
                }
            }

            // Copied into an effectively final local so the UI lambda can capture it; a null frame
            // here triggers the placeholder in showFirstFrame.
            Bitmap finalFrame = frame;
            runOnUiThread(() -> showFirstFrame(finalFrame));
        }).start();
    }

    private void showFirstFrame(Bitmap frameBitmap) {
        // The user may have left while the frame was being read; nothing is shown then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A recycled bitmap cannot be drawn, so it is treated the same as a missing frame.
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            videoPreview.setImageBitmap(frameBitmap);
            return;
        }
        Glide.with(this)
                .load(R.drawable.placeholder_video)
                .centerCrop()
                .into(videoPreview);
    }

    /**
     * 开始导出任务
     */
    private void startExport() {
        // Guards against a second start while one export is running.
        if (isExporting) {
            return;
        }

        // The flag is set before the helper call so back-button and cancel logic see the export as
        // running from the first moment.
        isExporting = true;
        acquireWakeLock();

        // Built after videoResp and summaryRallies are loaded, since it reads both.
        ExportParam param = createBaseExportParam();

        // The listener may be called from the helper's worker threads, so each callback hands off
        // to runOnUiThread before touching views.
        exportHelper.exportMultiVideoSegments(summaryRallies, param, new SegmentedVideoExportHelper.ExportProgressListener() {
            @Override
            public void onProgress(float progress) {
                // The float is truncated, not rounded: 99.9 becomes 99 and shows as in progress,
                // and anything below 1.0 shows the preparing text.
                runOnUiThread(() -> updateProgress((int) progress));
            }

            @Override
            public void onCompleted(BaseResult<Object> result, String s) {
                // Only the output path is passed on; the result object is not inspected here.
                runOnUiThread(() -> onExportSuccess(s));
            }

            @Override
            public void onError(Throwable t) {
                runOnUiThread(() -> onExportError(t));
            }
        });
    }

    private ExportParam createBaseExportParam() {
        ExportParam param = new ExportParam();
        // The export is tied to the same server video id used for the metadata update after
        // success.
        param.setVideoId(videoResp.getVideoId());

        // Watermark on and round label off; the month label is switched on further down.
        param.setShowWatermark(true);
        param.setShowRoundLabel(false);
        // 默认参数
        param.setTransition(TransitionType.MONTH);  // 片段间转场
        // 播放速度（1.0表示正常速度）
        param.setSpeed(1.0f);
        

        // 从Intent获取预览页传递的输出尺寸，如果不存在则使用默认值
        int outputWidth = getIntent().getIntExtra("outputWidth", 0);
        int outputHeight = getIntent().getIntExtra("outputHeight", 0);
        
        // Both sizes must be positive to be used; a width of 1080 with a missing height (default
        // 0) falls through to the computed size.
        if (outputWidth > 0 && outputHeight > 0) {
            // 使用预览页传递的输出尺寸
            param.setWidth(outputWidth);
            param.setHeight(outputHeight);
            Logger.i(TAG, "使用预览页传入的输出尺寸: " + outputWidth + "x" + outputHeight);
        } else {
            // 回退逻辑：根据片段计算输出尺寸
            if (exportHelper != null && summaryRallies != null && !summaryRallies.isEmpty()) {
                // The helper derives a width and height from the rally clips; index 0 is width and
                // index 1 height.
                int[] optimalSize = exportHelper.computeOutputSizeForSummary(summaryRallies);
                param.setWidth(optimalSize[0]);
                param.setHeight(optimalSize[1]);
            } else {
                // 兜底：使用默认尺寸
                param.setWidth(1920);
                param.setHeight(1080);
            }
        }
        
        // 月份标签
        param.setShowMonthLabel(true); 
        return param;
    }

    /**
     * 导出成功
     */
    private void onExportSuccess(String filePath) {
        // Clearing the flag and releasing the lock come first, so the back button works again even
        // if a later step in this method throws.
        isExporting = false;
        releaseWakeLock();

        // 设置刷新标记到 SharedPreferences
        try {
            // The flag tells another screen to refresh; a failure is only logged and does not stop
            // the success UI from showing.
            AppHelper appHelper = AppHelper.getInstance();
            SharedPreferences prefs = (SharedPreferences) appHelper.prefs;
            prefs.edit().putBoolean("should_refresh_ai_summary", true).apply();
            Logger.i(TAG, "已设置刷新标记到 SharedPreferences");
        } catch (Exception e) {
            Logger.e(TAG, "保存刷新标记失败", e);
        }

        // 通知系统扫描新文件
        MediaNotify.notifyMediaScanner(filePath, this);

        // 更新UI显示成功
        progressBar.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);
        tvVideoSize.setVisibility(View.GONE);
        tvExportTitle.setVisibility(View.GONE);
        tvExportHint.setVisibility(View.GONE);

        // 隐藏取消按钮
        btnCancel.setVisibility(View.GONE);

        // 显示成功布局和完成按钮
        successLayout.setVisibility(View.VISIBLE);
        btnComplete.setVisibility(View.VISIBLE);

        // Stored in the field before the share listeners are attached, since they read it when
        // clicked.
        exportedFilePath = filePath;
        File file = new File(filePath);
        // Integer division by 1,048,576: a 5,500,000-byte file shows as 5MB, and any file under 1
        // MiB shows as 0MB.
        long fileSizeMB = file.length() / (1024 * 1024);
        tvVideoSize.setText("视频大小 " + fileSizeMB + "MB");
        // The size view was hidden with the other progress views above and is shown again with the
        // new text.
        tvVideoSize.setVisibility(View.VISIBLE);

        // 设置分享按钮点击事件
        View btnShareDouyin = successLayout.findViewById(R.id.btn_share_douyin);
        View btnShareSystem = successLayout.findViewById(R.id.btn_share_system);

        // The share buttons are looked up inside the success layout and wired only if present.
        if (btnShareDouyin != null) {
            btnShareDouyin.setOnClickListener(v -> fetchShareInfoAndShare(exportedFilePath, false));
        }

        if (btnShareSystem != null) {
            btnShareSystem.setOnClickListener(v -> fetchShareInfoAndShare(exportedFilePath, true));
        }
        // Metadata is read synchronously on the UI thread; only the server update that follows is
        // asynchronous.
        UpdateVideoBasicReq reqData = extractVideoMetadata(filePath);
        AISummaryExportActivity.updateVideo(reqData);
    }

    /**
     * 提取视频元数据并构建 UpdateVideoBasicReq 对象
     */
    private UpdateVideoBasicReq extractVideoMetadata(String filePath) {
        UpdateVideoBasicReq reqData = new UpdateVideoBasicReq();
        reqData.setVideoId(videoResp.getVideoId());
        reqData.setVideoPath(filePath);
        
        File file = new File(filePath);
        // A missing file leaves the size unset rather than sending 0.
        if (file.exists()) {
            // 获取视频文件大小
            reqData.setVideoSize(file.length());
        }
        
        // 获取视频分辨率（宽度和高度）
        int[] videoSize = SegmentedVideoExportHelper.getVideoSizeFromUri(
                this, 
                android.net.Uri.fromFile(file)
        );
        // Width and height come from the helper first; the retriever fallback below may overwrite
        // them with values it can parse.
        reqData.setVideoWidth(videoSize[0]);
        reqData.setVideoHeight(videoSize[1]);
        
        // 使用 MediaExtractor 获取视频时长和帧率
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            
            // 遍历所有轨道，找到视频轨道
            boolean foundVideoTrack = false;
            // Only the first track whose MIME type starts with video/ is used; audio tracks are
            // skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                
                if (mime.startsWith("video/")) {
                    // 获取视频时长（微秒转毫秒）
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        long durationUs = format.getLong(MediaFormat.KEY_DURATION);
                        // Microseconds to milliseconds by integer division: 12,345,678 µs becomes
                        // 12,345 ms.
                        reqData.setVideoDuration(durationUs / 1000); // 微秒转毫秒
                    }
                    
                    // 获取视频帧率
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        // The frame rate is read as an integer, so a 30 fps track is sent as 30.
                        reqData.setVideoFps(new BigDecimal(frameRate));
                    }
                    Logger.i(TAG, String.format(
                            "视频元数据: 宽度=%d, 高度=%d, 帧率=%s, 时长=%dms",
                            reqData.getVideoWidth(), reqData.getVideoHeight(),
                            reqData.getVideoFps(), reqData.getVideoDuration()
                    ));
                    foundVideoTrack = true;
                    break;
                }
            }

            // 没有视频轨道时改用 MediaMetadataRetriever
            if (!foundVideoTrack) {
                Logger.w(TAG, "未找到视频轨道，使用 MediaMetadataRetriever 作为备选方案");
                // With no video track, duration and fps were never set, so the retriever supplies
                // them and may also replace width and height.
                extractVideoMetadataWithRetriever(reqData, filePath);
            }
        } catch (Exception e) {
            // Any exception while opening or reading tracks switches to the retriever path with
            // the same request object.
            Logger.e(TAG, "使用 MediaExtractor 获取视频元数据失败，使用 MediaMetadataRetriever", e);
            // 如果 MediaExtractor 失败，尝试使用 MediaMetadataRetriever
            extractVideoMetadataWithRetriever(reqData, filePath);
        } finally {
            if (extractor != null) {
                // Released in finally whichever path ran, including after the fallback.
                extractor.release();
            }
        }
        return reqData;
    }

    public static void updateVideo(UpdateVideoBasicReq reqData){
        // The status is written onto the request before sending, overwriting any value the caller
        // set.
        reqData.setVideoStatus("ANALYZED");
        RetrofitClient.getClient().create(ServerApi.class)
                .updateVideo(reqData)
                .enqueue(new Callback<BaseResult<Boolean>>() {
                    @Override
                    public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                        // Non-2xx responses and empty bodies are dropped silently; only a
                        // server-reported failure or a network error is logged.
                        if (response.isSuccessful() && response.body() != null) {
                            BaseResult<Boolean> updateVideoResp = response.body();
                            if (!updateVideoResp.ifSuccess()) {
                                // 更新失败，记录错误日志
                                Logger.e(TAG, reqData.getVideoId() + ", capture video update failed:" + updateVideoResp.getMsg());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult<Boolean>> call, Throwable t) {
                        // 网络错误，记录错误日志
                        Logger.e(TAG, reqData.getVideoId() + ", capture video update failed:网络错误", t);
                    }
                });
    }
    
    /**
     * 使用 MediaMetadataRetriever 提取视频元数据（备选方案）
     */
    private void extractVideoMetadataWithRetriever(UpdateVideoBasicReq reqData, String filePath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // Reads metadata tags instead of track formats; each tag is applied only if present
            // and numeric.
            retriever.setDataSource(filePath);
            
            // 获取视频时长（毫秒）
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                try {
                    // The duration tag is already in milliseconds, so it is stored without
                    // conversion.
                    reqData.setVideoDuration(Long.parseLong(durationStr));
                } catch (NumberFormatException e) {
                    Logger.w(TAG, "解析视频时长失败: " + durationStr);
                }
            }
            
            // 获取视频宽度
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (widthStr != null) {
                try {
                    reqData.setVideoWidth(Integer.parseInt(widthStr));
                } catch (NumberFormatException e) {
                    Logger.w(TAG, "解析视频宽度失败: " + widthStr);
                }
            }
            
            // 获取视频高度
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (heightStr != null) {
                try {
                    reqData.setVideoHeight(Integer.parseInt(heightStr));
                } catch (NumberFormatException e) {
                    Logger.w(TAG, "解析视频高度失败: " + heightStr);
                }
            }
            
            // 如果有 summaryRallies，尝试从第一个 rally 获取帧率
            if (summaryRallies != null && !summaryRallies.isEmpty()) {
                // The retriever gives no frame rate here, so the first rally's fps is used, or 30
                // when that rally has none.
                SummaryRallyResp firstRally = summaryRallies.get(0);
                if (firstRally.getVideoFps() != null) {
                    reqData.setVideoFps(firstRally.getVideoFps());
                } else {
                    // 使用默认帧率 30
                    reqData.setVideoFps(new BigDecimal(30));
                }
            } else {
                // 使用默认帧率 30
                reqData.setVideoFps(new BigDecimal(30));
            }
            
            Logger.i(TAG, String.format(
                    "使用 MediaMetadataRetriever 获取视频元数据: 宽度=%d, 高度=%d, 帧率=%s, 时长=%dms",
                    reqData.getVideoWidth(), reqData.getVideoHeight(),
                    reqData.getVideoFps(), reqData.getVideoDuration()
            ));
        } catch (Exception e) {
            Logger.e(TAG, "使用 MediaMetadataRetriever 获取视频元数据失败", e);
            // 设置默认值
            if (reqData.getVideoWidth() == null) reqData.setVideoWidth(1920);
            if (reqData.getVideoHeight() == null) reqData.setVideoHeight(1080);
            if (reqData.getVideoFps() == null) reqData.setVideoFps(new BigDecimal(30));
            if (reqData.getVideoDuration() == null) reqData.setVideoDuration(0L);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Logger.e(TAG, "释放 MediaMetadataRetriever 失败", e);
                }
            }
        }
    }

    /**
     * 导出失败
     */
    private void onExportError(Throwable throwable) {
        // As on success, the flag and lock are cleared before any view work so leaving is allowed
        // again.
        isExporting = false;
        releaseWakeLock();

        Logger.e(TAG, "导出失败", throwable);

        // The error layout replaces the success layout; the cancel button stays as the way to
        // close.
        View errorLayout = findViewById(R.id.error_layout);
        errorLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        TextView tvErrorMsg = findViewById(R.id.tv_error_msg);

        progressBar.setVisibility(View.GONE);
        tvStatus.setText("导出失败");
        tvVideoSize.setText("");

        // The exception message is shown as-is, or a generic retry text when there is none.
        tvErrorMsg.setText(throwable != null && throwable.getMessage() != null
                ? throwable.getMessage()
                : "导出失败，请稍后重试");
    }

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        try {
            // The lock is created once and reused, so repeated calls do not stack locks.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AISummaryExportActivity");
            }
            if (!wakeLock.isHeld()) {
                // 60 × 60 × 1000 = 3,600,000 ms, so the lock releases itself after one hour even
                // if no callback ever arrives.
                wakeLock.acquire(60 * 60 * 1000L); // 1小时超时
                Logger.i(TAG, "WakeLock acquired");
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "Failed to acquire wake lock", e);
            // Export still proceeds without the lock; the user is only warned.
            Toast.makeText(this, "无法保持屏幕常亮，请检查权限设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 释放屏幕常亮锁
     */
    private void releaseWakeLock() {
        try {
            // The isHeld check makes repeated calls harmless, which matters because success or
            // error and onDestroy can each call this.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.i(TAG, "WakeLock released");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to release wake lock", e);
        }
    }

    /**
     * 更新进度显示
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // Thresholds on the truncated percent: 0 shows preparing, 1 to 99 shows the percentage,
        // and 100 or more shows the done text.
        if (progress < 1) {
            tvStatus.setText("正在准备导出");
        } else if (progress < 100) {
            tvStatus.setText("导出中 " + progress + "%");
        } else {
            tvStatus.setText("导出完成");
        }
    }

    /**
     * 先通过接口获取抖音分享信息，再执行分享；获取失败时不带分享信息直接分享
     *
     * @param filePath    视频文件路径
     * @param useSystemUi true=系统分享UI, false=直接分享到抖音
     */
    private void fetchShareInfoAndShare(String filePath, boolean useSystemUi) {
        // Guards against a click before an export has finished.
        if (filePath == null || filePath.isEmpty()) {
            Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
            return;
        }

        api.getShareInfo().enqueue(new Callback<BaseResult<List<ShareResp>>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult<List<ShareResp>>> call, @NonNull Response<BaseResult<List<ShareResp>>> response) {
                // Stays null unless a successful response lists a matching platform entry; the
                // share still happens with null.
                ShareResp shareResp = null;
                if (response.isSuccessful() && response.body() != null
                        && response.body().ifSuccess() && response.body().getData() != null) {
                    List<ShareResp> platforms = response.body().getData();
                    for (ShareResp platform : platforms) {
                        // The first entry whose platform name equals the literal, ignoring case,
                        // is taken; later matches are ignored.
                        if (platform != null && "DouYin".equalsIgnoreCase(platform.getPlatform())) {
                            shareResp = platform;
                            break;
                        }
                    }
                }
                final ShareResp finalResp = shareResp;
                // doShare must run on the UI thread, so it is posted there.
                runOnUiThread(() -> doShare(filePath, finalResp, useSystemUi));
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult<List<ShareResp>>> call, @NonNull Throwable t) {
                // A network failure still shares, just without the server-provided share info.
                runOnUiThread(() -> doShare(filePath, null, useSystemUi));
            }
        });
    }

    /**
     * 获取到分享信息后执行分享（仅UI线程调用）
     */
    private void doShare(String filePath, ShareResp shareResp, boolean useSystemUi) {
        // True opens the system share sheet; false goes through the helper's direct share path.
        if (useSystemUi) {
            DouyinShareHelper.shareVideoViaSystem(this, filePath, shareResp);
        } else {
            DouyinShareHelper.shareVideo(this, filePath, shareResp);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running export and releases the lock if the activity is destroyed mid-export, for
        // example after the cancel button or the system back gesture.
        if (isExporting) {
            // Cancels only if an export is still marked running, so a finished or failed export is
            // not touched.
            exportHelper.cancelExport();
            isExporting = false;
        }
        // Called unconditionally because releaseWakeLock checks whether the lock is held.
        releaseWakeLock();
    }

    WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Only the top inset of the requested inset types is used; the insets are returned
        // unchanged so they keep propagating to child views.
        applyTopMargin(v, insets.getInsets(519).top);
        return insets;
    }
}

/*
 * Lets the user gather local videos, analyse each one, choose one rally clip per video and save
 * those clips on the server as a summary video; the add button stops at 12 videos. Picked URIs
 * become VideoSummaryItem objects, and their metadata is read by generatedVideoMetadata on a
 * one-thread executor. Each WAITING item is then handed to AudioProcessingHelper, whose callbacks
 * mark it COMPLETED and fetch its rallies, and bestStrategy or existsStrategy picks the clip.
 * videoList holds the items, while videoCardViews, monthViews and monthHeaderViews hold their
 * cards grouped by capture month, all keyed by file name. The card or item a pending
 * startActivityForResult call is for is kept in an AtomicReference until onActivityResult reads
 * it.
 */
package com.lanreto.ralvovel.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.req.SummaryRallyReq;
import com.lanreto.ralvovel.api.req.SummaryVideoCreateOrUpdateReq;
import com.lanreto.ralvovel.api.req.UpdateVideoUriReq;
import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.InitVideo4ClientResp;
import com.lanreto.ralvovel.api.resp.SummaryRallyResp;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.SafeDialogFragment;
import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import app.session.UserCache;
import strings.StringChecks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AISummarySettingActivity extends AppCompatActivity {
    private static final String TAG = "AISummaryActivity";
    private static final int REQUEST_CODE_PICK_VIDEOS = 101;          // 创建视频列表时，选择视频
    private static final int REQUEST_CODE_PICK_VIDEOS_CHANGE = 102;  // 更换卡片中的视频，重新选择
    private static final int REQUEST_CODE_CHANGE_RALLY = 1001;        // 更换精彩片段
    private static final int REQUEST_CODE_REAUTH_VIDEO = 1002;        // 重新授权失效的本地视频

    // 只序列化带 @Expose 注解的字段
    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();



    // 处理状态
    public enum VideoStatus {
        /**
         * Items picked in the gallery start here; items loaded from a saved summary start as
         * PROCESSING with progress 100 instead, and startBackgroundProcessing branches on exactly
         * these two values.
         */
        WAITING,           // 排队等待处理
        PROCESSING,        // 正在处理
        COMPLETED,         // 处理完成，可用于总结
        FAILED             // 处理失败
    }

    // 视频源
    public static class VideoSummaryItem {
        @Expose
        public String fileName;
        @Expose
        public VideoStatus status;


        public Uri videoUri; // 视频文件 Uri
        @Expose
        public long fileSize;
        @Expose
        public Long captureTime; // 拍摄时间
        @Expose
        public int duration;    // 视频时长，毫秒
        /**
         * 100 doubles as a marker for an item restored from a saved summary; applyReauthResult
         * uses it to choose PROCESSING over WAITING.
         */
        @Expose
        public int progress;     // 0-100
        @Expose
        public String errorMessage;

        @Expose
        public List<GameRallyResp> rallies; // 分析的所有回合事件信息
        /**
         * Holds a rally's getRallyOrder value, or 0 when no rally was chosen; startMs and endMs
         * below are that rally's clip range within the source video.
         */
        @Expose
        public int selectedRallyNumber; // 选择的回合
        @Expose
        public int startMs;
        @Expose
        public int endMs;

        /**
         * Filled from videoUri just before serialization, so the receiving screen gets the
         * location even though videoUri is not exposed.
         */
        @Expose
        public String videoPath;
        @Expose
        public String videoId;
        @Expose
        public int fps;
        @Expose
        public int width;
        @Expose
        public int height;

        // 本地生成的视频封面图片
        @Expose
        public Bitmap coverImage;
        /**
         * A server-side cover URL. When it is set, metadata loading skips the first-frame grab,
         * cards load it with Glide, and generateSummary uses it without uploading coverImage.
         */
        @Expose
        public String cover;





        public VideoSummaryItem() {
        }

        /**
         * Used for freshly picked videos; every other field stays at its default (0 or null) until
         * generatedVideoMetadata fills it.
         */
        public VideoSummaryItem(VideoStatus status, Uri videoUri) {
            this.status = status;
            this.videoUri = videoUri;
        }

        public VideoSummaryItem(String fileName) {
            this.fileName = fileName;
        }


        public int getStartMs() {
            return startMs;
        }
        public void setStartMs(int startMs) {
            this.startMs = startMs;
        }
        public int getEndMs() {
            return endMs;
        }
        public void setEndMs(int endMs) {
            this.endMs = endMs;
        }
        public int getSelectedRallyNumber() {
            return selectedRallyNumber;
        }
        public void setSelectedRallyNumber(int selectedRallyNumber) {
            this.selectedRallyNumber = selectedRallyNumber;
        }
        /**
         * Two items are equal when their file names match, even if their URIs differ.
         * isInitVideoNew relies on this, so picking a file whose name is already listed adds
         * nothing.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VideoSummaryItem that = (VideoSummaryItem) o;
            return fileName != null ? fileName.equals(that.fileName) : that.fileName == null;
        }
        @Override
        public int hashCode() {
            return fileName != null ? fileName.hashCode() : 0;
        }
    }

    /**
     * Holds every item shown on screen, in all states. Lookups elsewhere match on fileName, so a
     * null file name would throw in those stream filters.
     */
    private List<VideoSummaryItem> videoList = new ArrayList<>();  // 已添加的视频列表
    /**
     * Maps a file name to its inflated card. Any change to an item's fileName has to re-key this
     * map, or later updateVideoInUI calls will not find the card.
     */
    private Map<String, View> videoCardViews = new HashMap<>();  // 视频卡片缓存
    /**
     * Keyed by month 1 to 12 as returned by extractMonth; a section is removed once its last file
     * name leaves videoFileNames.
     */
    private Map<Integer, MonthViewInfo> monthViews = new HashMap<>();  // 月份视图管理
    private Map<Integer, View> monthHeaderViews = new HashMap<>();  // 月份标题视图

    private ServerApi api;

    /**
     * Runs the per-video analysis and reports back through the four lambdas passed in
     * startBackgroundProcessing; it is destroyed in onDestroy.
     */
    private AudioProcessingHelper audioProcessingHelper;

    // 单线程池用于串行处理视频
    private ExecutorService singleThreadExecutor = Executors.newFixedThreadPool(1);

    /**
     * Empty or null when a new summary is being created; otherwise it names an existing summary
     * whose rallies are loaded first, and it is sent back in the create-or-update request.
     */
    private String videoId;
    // 屏幕常亮唤醒锁定
    private PowerManager.WakeLock wakeLock;

    // 记录更换视频时，当前操作的是哪个视频卡片（以 fileName 为标识）
    private AtomicReference<String> waitChangeVideoFileName = new AtomicReference<>(null);

    // 记录更换精彩片段时，当前操作的是哪个视频卡片的文件名（以 fileName 为标识）
    private AtomicReference<String> waitChangeRallyFileName = new AtomicReference<>(null);

    // 记录重新授权时，当前操作的是哪个失败视频卡片的文件名（以 fileName 为标识）
    private AtomicReference<String> waitReauthFileName = new AtomicReference<>(null);

    // 月份视图信息
    public static class MonthViewInfo {
        View monthHeaderView;           // 月份标题视图
        LinearLayout videoContainer;     // 视频容器
        /**
         * Mirrors the cards in videoContainer by file name; its emptiness decides whether the
         * whole month section is torn down.
         */
        List<String> videoFileNames = new ArrayList<>();  // 该月份的视频文件名列表
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The wake lock is taken before any work starts, and then one of two start paths runs:
        // with no videoId the picker opens at once, otherwise the saved summary is fetched and
        // onVideoResp fills the list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_summary_setting);

        videoId = getIntent().getStringExtra("videoId");


        api = RetrofitClient.getClient().create(ServerApi.class);
        audioProcessingHelper = new AudioProcessingHelper(this, api);

        // 获取唤醒锁定，防止屏幕黑屏时任务结束
        acquireWakeLock();

        // 设置返回按钮
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);

        // 设置生成按钮
        findViewById(R.id.btn_generate_summary_pro).setOnClickListener(this::onGenerateClicked);

        // 设置添加视频按钮
        findViewById(R.id.add_video).setOnClickListener(this::onAddVideoClicked);


        // 创建视频列表时，未传递任何videoId，直接选择视频
        if (StringChecks.isNullOrEmpty(videoId)) {
            // Not a replacement, so the picker allows multiple selection and reports back under
            // REQUEST_CODE_PICK_VIDEOS.
            openGalleryForVideos(false);
        } else {
            // 已有总结：先把视频详情查询出来，填充到列表中
            getVideoDetail(videoId, this::onVideoResp);
        }

        // 边距处理：根布局顶部留出系统栏高度
        View rootLayout = findViewById(R.id.root_layout);

        // Each time insets are dispatched, the root's top margin is reset to the system bar height
        // through applyRootInsets.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyRootInsets(rootLayout, insets));




    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running executor task and drops queued ones, so items still
        // waiting for metadata or processing are abandoned when the screen closes.
        super.onDestroy();
        releaseWakeLock();
        if (audioProcessingHelper != null) {
            audioProcessingHelper.destroy();
        }
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdownNow();
        }
    }

    /**
     * Returns the same insets object it was given, so views below the root still receive them.
     */
    WindowInsetsCompat applyRootInsets(View root, WindowInsetsCompat windowInsetsCompat) {
        // 按系统栏类型掩码取内边距，给根布局设置顶部外边距
        Insets barInsets = windowInsetsCompat.getInsets(519);
        applyTopMargin(root, barInsets.top);

        return windowInsetsCompat;
    }

    private void applyTopMargin(View view, int topMargin) {
        if (view == null) {
            return;
        }
        // The root's layout params must be MarginLayoutParams, or this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    private void acquireWakeLock() {
        try {
            // The lock is created once and reused. Calling again while it is held does nothing;
            // otherwise it is taken with a timeout of 30 * 60 * 1000 = 1,800,000 ms, so it lapses
            // on its own even if onDestroy never runs.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        "HomeActivity:VideoAnalysis");
            }
            if (!wakeLock.isHeld()) {
                // 30分钟自动释放（防超长锁定）
                wakeLock.acquire(30 * 60 * 1000L);
                Logger.i("VideoDetailActivity", "WakeLock acquired");
            }
        } catch (SecurityException e) {
            Logger.e("VideoDetailActivity", "Failed to acquire wake lock", e);
            Toast.makeText(this, "无法保持屏幕常亮，请检查权限设置", Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseWakeLock() {
        try {
            // isHeld is checked first because the lock may already have timed out; any exception
            // from release is only logged.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.i("VideoDetailActivity", "WakeLock released");
            }
        } catch (Exception e) {
            Logger.e("VideoDetailActivity", "Failed to release wake lock", e);
        }
    }

    /**
     * 回退按钮事件
     */
    private void onBackClicked(View view) {
        finish();
    }



    /**
     * 生成至尊版总结
     */
    private void onGenerateClicked(View view) {
        confirmGenerateSummary(true);
    }


    private void confirmGenerateSummary(boolean withAi) {
        // 检查是否有正在处理的任务
        if (videoList.stream().anyMatch(AISummarySettingActivity::isProcessing)) {
            showToast("视频正在处理中，请稍等");
            return;
        }

        // 检查是否有已完成的视频
        if (videoList.stream().noneMatch(AISummarySettingActivity::isCompleted)) {
            showToast("没有处理成功的视频，请重新选择");
            return;
        }

        // 筛选出符合要求的视频片段：
        // - 处理成功 (COMPLETED)
        // - endMs > 0
        List<VideoSummaryItem> completedVideos = videoList.stream()
                .filter(AISummarySettingActivity::hasValidCompletedClip)
                .collect(Collectors.toList());

        // Only COMPLETED items with endMs above 0 are kept. For example, a COMPLETED video whose
        // rally list came back empty after fresh analysis keeps endMs 0 and is left out.
        if (completedVideos.isEmpty()) {
            showToast("没有可用的视频片段（需处理成功且有效时长），请重新选择或检查权限");
            return;
        }

        // The count shown is that of the filtered clips, and this same list is captured by the
        // confirm callback, so later list changes do not alter what is sent.
        SafeDialogFragment safeDialogFragment = SafeDialogFragment.newInstance("确认生成 AI 网球总结", "你选择的视频，有" + completedVideos.size() + "个处理成功，即将基于此开始生成AI网球总结。确定继续？",
                Arrays.asList(
                        new SafeDialogFragment.DialogButton("取消"),
                        new SafeDialogFragment.DialogButton("确定", getResources().getColor(R.color.red), true)),
                button -> onGenerateConfirmed(completedVideos, withAi, button));
        SafeDialogFragment.showSafe(this, safeDialogFragment, "confirm_generate_summary");
    }

    private void onGenerateConfirmed(List<VideoSummaryItem> items, boolean withAi, SafeDialogFragment.DialogButton clicked) {
        // Only the positive button triggers generation; "取消" just closes the dialog.
        if (clicked.isPositiveButton) {
            if (items != null && !items.isEmpty()) {
                generateSummary(items, withAi);
                return;
            }
            showToast("没有可用的视频，请重新选择");
        }
    }

    /**
     * 生成总结
     */
    private void generateSummary(List<VideoSummaryItem> videoList, boolean aigc) {
        if (videoList == null || videoList.isEmpty()) {
            showToast("没有可用的视频，请重新选择");
            return;
        }
        // The summary cover always comes from the first clip in the filtered list; the covers of
        // the other clips are not used.
        VideoSummaryItem firstVideoItem = videoList.get(0);
        String cover = firstVideoItem != null ? firstVideoItem.cover : null;
        Bitmap coverImage = firstVideoItem != null ? firstVideoItem.coverImage : null;
        if (!StringChecks.isNullOrEmpty(cover) || coverImage != null) {
            // A local bitmap with no server URL must be uploaded first, so upsertAiSummaryDetail
            // runs only from the upload callback on this branch.
            if (StringChecks.isNullOrEmpty(cover)) {
                // 没有云端封面时，先把本地封面图片保存并上传
                UserProfileResp profileResp = UserCache.getCachedUser();
                if (profileResp == null || StringChecks.isNullOrEmpty(profileResp.getUserId())) {
                    showToast("用户信息无效，请重新登录");
                    return;
                }
                File rootDir = getCacheDir();
                // The cache file name combines the user id and the current milliseconds, so the
                // exists check normally finds no file and a fresh JPEG at quality 90 is written.
                String fileName = profileResp.getUserId() + "_" + System.currentTimeMillis() + ".jpg";
                File tempFile = new File(rootDir, fileName);
                if (!tempFile.exists()) {
                    try (FileOutputStream out = new FileOutputStream(tempFile.getAbsoluteFile())) {
                        coverImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (IOException e) {
                        Logger.e(TAG, "Cover file deal error", e);
                    }
                }
                // Sent as a multipart form: a plain-text part with "COVER" and the JPEG under the
                // field name "file".
                RequestBody coverType = RequestBody.create("COVER", MediaType.parse("text/plain"));
                RequestBody photoRequestBody = RequestBody.create(tempFile, MediaType.parse("image/jpeg"));
                MultipartBody.Part photo = MultipartBody.Part.createFormData("file", tempFile.getName(), photoRequestBody);
                api.uploadImg(coverType, photo).enqueue(new Callback<BaseResult<Tuple2<String, String>>>() {
                    @Override
                    public void onResponse(Call<BaseResult<Tuple2<String, String>>> call, Response<BaseResult<Tuple2<String, String>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().ifSuccess()) {
                            Logger.i(TAG, "封面图片上传成功");
                            // The second element of the returned pair is taken as the cover URL
                            // that the summary request stores.
                            String coverUrl = response.body().getData().getT2();
                            // 保存总结到后端
                            upsertAiSummaryDetail(videoList, videoId, coverUrl, aigc);
                        } else {
                            // On an unsuccessful response the failure is only logged: no toast is
                            // shown and no summary is saved.
                            Logger.w(TAG, "封面图片上传失败: " + response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult<Tuple2<String, String>>> call, Throwable t) {
                        Logger.e(TAG, "Cover file deal error", t);
                        showToast("网络错误：" + t.getMessage());
                    }
                });
            } else {
                // A cover URL is already present (for example, an item restored from a saved
                // summary), so the summary is saved at once.
                upsertAiSummaryDetail(videoList, videoId, cover, aigc);
            }
        } else {
            showToast("封面图不可用，请重新选择视频");
        }
    }

    /**
     * 保存总结到后端
     */
    private void upsertAiSummaryDetail(List<VideoSummaryItem> items, String videoId, String cover, boolean aigc) {
        SummaryVideoCreateOrUpdateReq req = new SummaryVideoCreateOrUpdateReq();
        req.setVideoId(videoId);
        // Before a fixed epoch-millisecond cutoff the summary gets the fixed yearly title; from
        // then on the title is built from the current year and month.
        if (System.currentTimeMillis() < 1772294400000L) {
            req.setVideoName("2025 网球人年度总结视频");
        } else {
            req.setVideoName(getCurrentYearMonth() + " 我的网球总结");
        }
        req.setVideoCover(cover);
        // Each clip becomes a request holding the source video id and its start and end in
        // milliseconds, in the order of the filtered list.
        req.setRallies(items.stream().map(AISummarySettingActivity::toRallyRequest).collect(Collectors.toList()));

        api.createOrModifySummaryVideo(req).enqueue(new Callback<BaseResult<InitVideo4ClientResp>>() {
            @Override
            public void onResponse(Call<BaseResult<InitVideo4ClientResp>> call, Response<BaseResult<InitVideo4ClientResp>> response) {
                BaseResult<InitVideo4ClientResp> body = response.body();
                // Success requires both a body flagged as successful and a returned video id; only
                // then does the app move to the summary screen.
                if (body != null && body.ifSuccess()) {
                    InitVideo4ClientResp initResp = body.getData();
                    if (initResp != null && initResp.getVideoId() != null) {
                        goToSummaryActivity(initResp.getVideoId(), aigc);
                    } else {
                        showToast("生成成功但未返回视频信息，请稍后重试");
                    }
                } else {
                    String msg = body != null ? body.getMsg() : response.message();
                    Logger.e(TAG, "generateSummary error:" + msg);
                    showToast("生成失败：" + msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResult<InitVideo4ClientResp>> call, Throwable t) {
                Logger.e(TAG, "generateSummary error:" + t.getMessage(), t);
                showToast("网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Only the source video id and the clip range are sent per clip; the rally number and other
     * metadata stay on the device.
     */
    private static SummaryRallyReq toRallyRequest(VideoSummaryItem v) {
        SummaryRallyReq req = new SummaryRallyReq();
        req.setSourceVideoId(v.videoId);
        req.setStartMs(v.getStartMs());
        req.setEndMs(v.getEndMs());
        return req;
    }



    /**
     * 跳转到总结页
     */
    private void goToSummaryActivity(String videoId, boolean aigc) {

        // The new or updated summary's id and whether the summary was requested with AI are passed
        // on.
        Intent intent = new Intent(this, AISummaryActivity.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("withAi", aigc);
        startActivity(intent);
        // This screen is finished, so going back from the summary does not return to these
        // settings.
        finish();
    }

    /**
     * 查询视频详情
     */
    private void getVideoDetail(String videoId, Consumer<VideoResp> callback) {
        // The callback receives the data only on a successful body; every other outcome ends in a
        // toast and the callback is not called.
        api.getVideoDetail(videoId).enqueue(new Callback<BaseResult<VideoResp>>() {
            @Override
            public void onResponse(Call<BaseResult<VideoResp>> call, Response<BaseResult<VideoResp>> response) {
                BaseResult<VideoResp> result = response.body();
                if (result != null && result.ifSuccess()) {
                    callback.accept(result.getData());
                    return;
                }
                showToast("获取视频失败: " + (result != null ? result.getMsg() : response.message()));
            }

            @Override
            public void onFailure(Call<BaseResult<VideoResp>> call, Throwable t) {
                showToast("网络错误: " + t.getMessage());
            }
        });
    }

    /**
     * 已有总结的视频详情返回后，填充列表并开始处理
     */
    private void onVideoResp(VideoResp videoResp) {
        // The user may have left while the details were loading; nothing is listed or processed then.
        if (videoResp != null && !isDestroyed()) {
            // isDestroyed is checked because this runs after a network round trip. Metadata for
            // each item is then read before sorting, so capture times from the files can take part
            // in the sort.
            List<VideoSummaryItem> items = videoResp.getSummaryRallies().stream()
                    .map(this::createItemFromSummaryRally)
                    .collect(Collectors.toList());
            // generatedVideoMetadata changes each item in place, so the items list already holds
            // the refreshed data; these metadata reads run synchronously in the response callback.
            initItemData(items);
            sortByCaptureTimeAsc(items);
            videoList.addAll(items);
            ((TextView) findViewById(R.id.add_video)).setText(String.format("添加视频 (%d/12)", videoList.size()));
            renderContent();
            // These items are PROCESSING, so the background pass only looks up their rallies and
            // tries to match the saved clip rather than analysing them again.
            startBackgroundProcessing(items);
        }
    }

    private VideoSummaryItem createItemFromSummaryRally(SummaryRallyResp rally) {
        // Status PROCESSING with progress 100 marks the item as restored from a saved summary, so
        // startBackgroundProcessing skips analysis and applyReauthResult can tell it from a
        // freshly picked video.
        VideoSummaryItem item = new VideoSummaryItem();
        item.videoId = rally.getSourceVideoId();
        item.fileName = rally.getFileName();
        item.captureTime = rally.getCaptureTime().getTime();
        item.fileSize = rally.getFileSize();
        item.status = VideoStatus.PROCESSING;
        item.progress = 100;
        item.startMs = rally.getStartMs();
        item.endMs = rally.getEndMs();
        // A missing frame rate on the server falls back to 60; generatedVideoMetadata then leaves
        // it alone because it is no longer 0.
        item.fps = rally.getVideoFps() == null ? 60 : rally.getVideoFps().intValue();
        item.width = rally.getVideoWidth();
        item.height = rally.getVideoHeight();
        item.videoUri = setVideoUri(rally.getVideoPath());
        item.cover = rally.getCover();
        return item;
    }

    public Uri setVideoUri(String videoPath) {
        if (!videoPath.startsWith("content://") && !videoPath.startsWith("http")) {
            return Uri.fromFile(new File(videoPath));
        }
        return Uri.parse(videoPath);
    }

    /**
     * 添加视频按钮事件
     */
    private void onAddVideoClicked(View view) {
        // The check runs only before the picker opens; how many videos come back from a multiple
        // selection is not limited here.
        if (videoList.size() >= 12) {
            showToast("最多只能添加 12 个视频");
            return;
        }
        // 打开视频选择器
        openGalleryForVideos(false);
    }

    // 当前始终使用 OPEN_DOCUMENT 选择视频
    private static boolean needOpenDocumentForVideoPick() {
        // Always true, so every video pick goes through ACTION_OPEN_DOCUMENT, which is what lets
        // onActivityResult take persistable read permission.
        return true;
    }

    /**
     * 打开相册选择视频
     *
     * @param change 是否是手动更换视频操作
     */
    private void openGalleryForVideos(boolean change) {
        Intent intent;
        // Replacing a card takes exactly one video, so multiple selection is offered only when
        // adding.
        boolean allowMultiple = !change;

        if (needOpenDocumentForVideoPick()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            // 允许申请持久化访问权限
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 允许读取该文件的数据
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        }

        // The request code tells onActivityResult whether to add items or replace the card
        // recorded in waitChangeVideoFileName.
        startActivityForResult(Intent.createChooser(intent, change ? "更换视频" : "选择视频"), change ? REQUEST_CODE_PICK_VIDEOS_CHANGE : REQUEST_CODE_PICK_VIDEOS);

    }

    /**
     * 处理选择视频、更换视频、更换精彩片段、重新授权的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shared by the add and replace branches; the rally and reauth branches do not use it.
        List<Uri> videoUris = new ArrayList<>();

        if (requestCode == REQUEST_CODE_PICK_VIDEOS) {
            try {
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "未选择任何视频，可通过右上角按钮重新添加", Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_OK && data != null) {
                    // With multiple selection the picked URIs arrive in ClipData; a single pick
                    // may arrive only in getData, so both are checked.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        for (int i = 0; i < count; i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            // A failed permission grant is only logged and the URI is still added,
                            // so that item may later fail with a SecurityException and show the
                            // reauth button.
                            try {
                                // 申请持久化URI权限
                                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException e) {
                                Logger.e(TAG, "Failed to take persistable URI permission for item " + i + ": " + e.getMessage());
                            }
                            videoUris.add(uri);
                        }
                    } else if (data.getData() != null) {
                        try {
                            // 申请持久化URI权限
                            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException e) {
                            Logger.e(TAG, "Failed to take persistable URI permission: " + e.getMessage());
                        }
                        videoUris.add(data.getData());
                    }
                    if (!videoUris.isEmpty()) {
                        // Metadata and first frames are read on the background executor; the list
                        // and its cards are filled on the main thread afterwards, unless the screen
                        // has been left.
                        singleThreadExecutor.execute(() -> {
                            List<VideoSummaryItem> videoSummaryItems = initData(videoUris);
                            runOnUiThread(() -> {
                                if (!isDestroyed()) {
                                    initVideoList(videoSummaryItems);
                                }
                            });
                        });
                    } else {
                        Toast.makeText(this, "未选择任何视频", Toast.LENGTH_SHORT).show();
                    }

                } else if (resultCode == RESULT_OK) {
                    // RESULT_OK with no data is treated like a cancel.
                    Toast.makeText(this, "未选择任何视频，可通过右上角按钮重新添加", Toast.LENGTH_SHORT).show();
                }
            } finally {
                ((TextView) findViewById(R.id.add_video)).setText(String.format("添加视频 (%d/12)", videoList.size()));
                // 重置更换目标标记，避免影响后续选择
                waitChangeVideoFileName.set(null);
            }
        }
        // 更换某张卡片的选择视频
        else if (requestCode == REQUEST_CODE_PICK_VIDEOS_CHANGE) {
            try {
                // Set by onVideoReplaceVideoClicked; it is cleared in the finally block, so a
                // second result without a new click finds null.
                String fileNameForUpdate = waitChangeVideoFileName.get();
                if (fileNameForUpdate == null) {
                    showToast("无法确定要更换的视频");
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "取消更换：未选择任何视频。", Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_OK && data != null) {
                    if (data.getData() != null) {
                        try {
                            // 申请持久化URI权限
                            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException e) {
                            Logger.e(TAG, "Failed to take persistable URI permission: " + e.getMessage());
                        }
                        videoUris.add(data.getData());
                    }
                    if (videoUris.isEmpty()) {
                        showToast("未选择任何视频");
                    } else {
                        // Unlike the add branch, the replacement's metadata is read synchronously
                        // on this thread before the card is swapped.
                        List<VideoSummaryItem> newList = initData(videoUris);
                        if (!newList.isEmpty()) {
                            // 执行替换：从 UI 中移除旧卡片，插入新卡片，并替换 videoList 中的项
                            VideoSummaryItem newItem = newList.get(0);
                            VideoSummaryItem oldItem = videoList.stream()
                                    .filter(item -> item.fileName.equals(fileNameForUpdate))
                                    .findFirst()
                                    .orElse(null);
                            // When the old item was deleted while the picker was open, the new
                            // video is added as a new item, subject to the same file-name
                            // duplicate check.
                            if (oldItem != null) {
                                // A server video id already assigned to the old item is carried
                                // over when the new item has none yet.
                                if (oldItem.videoId != null && newItem.videoId == null) {
                                    newItem.videoId = oldItem.videoId;
                                }
                                if (oldItem.status == VideoStatus.COMPLETED && newItem.status == VideoStatus.WAITING) {
                                    newItem.status = VideoStatus.WAITING;
                                }

                                // Views are swapped before videoList changes, so replaceVideoInUI
                                // still finds the old card under the old file name.
                                replaceVideoInUI(oldItem, newItem);
                                // 替换数据列表并开始处理新项
                                videoList.remove(oldItem);
                                videoList.add(newItem);
                                startBackgroundProcessing(newList);
                            } else {
                                // 原项已被删除，回退为添加
                                initVideoList(newList);
                            }
                        } else {
                            showToast("视频初始化失败");
                        }
                    }

                } else if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "取消更换：未选择任何视频。", Toast.LENGTH_SHORT).show();
                }
            } finally {
                ((TextView) findViewById(R.id.add_video)).setText(String.format("添加视频 (%d/12)", videoList.size()));
                // 重置更换目标标记，避免影响后续选择
                waitChangeVideoFileName.set(null);
            }
        }
        // 更换视频精彩片段
        else if (requestCode == REQUEST_CODE_CHANGE_RALLY) {
            // 接收从VideoChangeRallyActivity返回的选择结果
            if (resultCode == RESULT_OK && data != null) {
                // -1 means no number came back, and nothing changes; 0 or more is matched against
                // getRallyOrder of the item's stored rallies.
                int selectedRallyNumber = data.getIntExtra("selectedRallyNumber", -1);
                if (selectedRallyNumber >= 0) {
                    Logger.i(TAG, "选择的回合编号: " + selectedRallyNumber);
                    // 查找对应的视频项
                    String fileName = waitChangeRallyFileName.get();
                    if (fileName != null) {
                        VideoSummaryItem item = videoList.stream().filter(i -> i.fileName.equals(fileName)).findFirst().orElse(null);
                        if (item != null && item.rallies != null) {
                            // For example, number 3 selects the rally whose order is 3 and copies
                            // its start and end into the item, so the next generate uses that
                            // clip.
                            GameRallyResp selectedRally = item.rallies.stream().filter(rally -> rally.getRallyOrder().intValue() == selectedRallyNumber).findFirst().orElse(null);
                            if (selectedRally != null) {
                                // 更新视频的选择信息
                                item.setSelectedRallyNumber(selectedRallyNumber);
                                item.setStartMs(selectedRally.getStartMs());
                                item.setEndMs(selectedRally.getEndMs());
                                // 刷新UI显示
                                updateVideoInUI(item);
                            }
                        }
                    }
                }
                // 重置更换期望文件名
                waitChangeRallyFileName.set(null);
            }
        }
        // 重新授权失效的本地视频URI
        else if (requestCode == REQUEST_CODE_REAUTH_VIDEO) {
            // 读取并清除重新授权目标
            String fileNameForReauth = waitReauthFileName.get();
            // The target is read and cleared before the result is checked, so any outcome,
            // including a cancel, ends the pending reauth.
            waitReauthFileName.set(null);

            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri newUri = data.getData();
                // 申请持久化访问权限，防止下次再失效
                try {
                    // Without a persistable grant the new URI would again stop working, so a
                    // failure here aborts the reauth and the item stays FAILED.
                    getContentResolver().takePersistableUriPermission(
                            newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    Logger.e(TAG, "Failed to take persistable URI permission for reauth: " + e.getMessage());
                    showToast("授权失败，请重试");
                    return;
                }
                // 定位到失败的视频项
                VideoSummaryItem failedItem;
                if (fileNameForReauth == null) {
                    failedItem = null;
                } else {
                    failedItem = videoList.stream()
                            .filter(i -> fileNameForReauth.equals(i.fileName))
                            .findFirst().orElse(null);
                }

                if (failedItem != null) {
                    // 将新 URI 回写到失败项，并重新提取元数据与处理流程
                    failedItem.videoUri = newUri;
                    failedItem.errorMessage = null;
                    // Metadata is read again off the main thread; the new URI is written to the
                    // item first so that the read uses it.
                    singleThreadExecutor.execute(() -> refreshReauthorizedVideo(failedItem, newUri));
                } else {
                    showToast("未找到对应视频项");
                }
            } else {
                if (fileNameForReauth != null) {
                    showToast("未选择视频，请重试");
                }
            }
        }
    }

    /**
     * 重新授权后重新读取元数据，并把新 Uri 同步到服务端
     */
    private void refreshReauthorizedVideo(VideoSummaryItem item, Uri newUri) {
        // Runs on the executor. generatedVideoMetadata returns the same item it was given after
        // changing it in place, with FAILED reset to WAITING before the read.
        VideoSummaryItem refreshed = generatedVideoMetadata(getApplicationContext(), item);
        // Only a SecurityException during the read leaves the item FAILED. Any other error leaves
        // it WAITING with default size and frame rate, and that still counts as success here.
        boolean success = refreshed != null && refreshed.status != VideoStatus.FAILED;
        if (success && item.videoId != null && !item.videoId.isEmpty()) {
            UpdateVideoUriReq req = new UpdateVideoUriReq();
            req.setVideoId(item.videoId);
            req.setVideoPath(newUri.toString());
            try {
                // A blocking call, which is acceptable on the executor thread. The server is
                // updated only when the item already has a video id, and a failure here only logs
                // and does not undo the success.
                Response<BaseResult<Boolean>> response = api.updateVideoUri(req).execute();
                if (response.isSuccessful() && response.body() != null && response.body().ifSuccess()) {
                    Logger.d(TAG, "重新授权后更新视频URI成功: " + item.videoId);
                } else {
                    Logger.w(TAG, "重新授权后更新视频URI失败: " + item.videoId);
                }
            } catch (IOException e) {
                Logger.w(TAG, "重新授权后更新视频URI失败: " + item.videoId, e);
            }
        }
        // Card and list changes must happen on the main thread, unless the screen has been left.
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                applyReauthResult(success, item, refreshed);
            }
        });
    }

    private void applyReauthResult(boolean success, VideoSummaryItem item, VideoSummaryItem refreshed) {
        if (success) {
            // The old file name is captured before fields are copied, because the card map and
            // month list are keyed by it.
            String oldFileName = item.fileName;
            item.coverImage = refreshed.coverImage;
            item.fileName = refreshed.fileName;
            item.captureTime = refreshed.captureTime;
            item.duration = refreshed.duration;
            item.width = refreshed.width;
            item.height = refreshed.height;
            item.fps = refreshed.fps;
            item.fileSize = refreshed.fileSize;
            // A card from a saved summary (progress 100) only needs its rally matched again; any
            // other card is processed from the start, as a freshly picked video is.
            item.status = item.progress == 100 ? VideoStatus.PROCESSING : VideoStatus.WAITING;
            item.errorMessage = null;
            // 文件名变化时，同步更新卡片缓存与月份列表中的标识
            if (oldFileName != null && !oldFileName.equals(item.fileName)) {
                // The card and month entries follow a changed file name; without this,
                // updateVideoInUI below would not find the card.
                View cardView = videoCardViews.remove(oldFileName);
                if (cardView != null) {
                    videoCardViews.put(item.fileName, cardView);
                }
                for (MonthViewInfo monthView : monthViews.values()) {
                    int index = monthView.videoFileNames.indexOf(oldFileName);
                    if (index >= 0) {
                        monthView.videoFileNames.set(index, item.fileName);
                        break;
                    }
                }
            }
            updateVideoInUI(item);
            startBackgroundProcessing(Collections.singletonList(item));
            showToast("已重新关联授权，正在重新处理");
            return;
        }
        // The message contains "未授权", which is what makes bindVideoCard show the reauth button
        // again.
        item.status = VideoStatus.FAILED;
        item.errorMessage = "视频未授权，请重新关联绑定";
        updateVideoInUI(item);
        showToast("重新获取视频信息失败，请重试");
    }

    /**
     * 创建视频项
     */
    private VideoSummaryItem createItemFromUri(Uri videoUri) {
        // Reads size, name, capture time, duration, frame rate and first frame for a newly picked
        // URI; a read failure marks the item but still returns it.
        VideoSummaryItem item = new VideoSummaryItem(VideoStatus.WAITING, videoUri);
        return generatedVideoMetadata(getApplicationContext(), item);
    }


    /**
     * Same metadata read as createItemFromUri, applied to an item that already has fields from the
     * server.
     */
    private VideoSummaryItem loadItemMetadata(VideoSummaryItem item) {
        return generatedVideoMetadata(getApplicationContext(), item);
    }

    /**
     * Static, so it works with any Context. Fields already set by the server are kept: width and
     * height are read only if either is 0, name and capture time only if null, frame rate only if
     * 0, first frame only without a cover URL.
     */
    public static VideoSummaryItem generatedVideoMetadata(Context context, VideoSummaryItem item) {
        // 失败的项重新回到等待状态
        if (item.status == VideoStatus.FAILED) {
            item.status = VideoStatus.WAITING;
        }

        MediaMetadataRetriever retriever = null;
        try {
            // The file size is read every time, overwriting any value from the server.
            item.fileSize = AudioProcessingHelper.getFileSizeFromUri(context, item.videoUri);

            if (item.width == 0 || item.height == 0) {
                int[] videoSize = SegmentedVideoExportHelper.getVideoSizeFromUri(context, item.videoUri);
                item.width = videoSize[0];
                item.height = videoSize[1];
            }

            Tuple2<String, Long> fileNameAndCreateTimeFromUri = AudioProcessingHelper.getFileNameAndCreateTimeFromUri(context, item.videoUri);
            // An existing name is never replaced, and it is the key for cards and equality.
            item.fileName = item.fileName == null ? fileNameAndCreateTimeFromUri.getT1() : item.fileName; // 文件名（含后缀）
            item.captureTime = item.captureTime == null ? fileNameAndCreateTimeFromUri.getT2() : item.captureTime;

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, item.videoUri);

            // METADATA_KEY_DURATION is in milliseconds; when it is missing, the earlier value (0
            // for new items) remains.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                item.duration = Integer.parseInt(duration);
            }
            // 帧率缺失时默认 60
            if (item.fps == 0) {
                String frameRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                // The capture frame rate is truncated, for example "29.97" becomes 29; when it is
                // missing or empty, 60 is used.
                item.fps = StringChecks.isNullOrEmpty(frameRate) ? 60 : new BigDecimal(frameRate).intValue();
            }

            if (StringChecks.isNullOrEmpty(item.cover)) { // 没有云端封面时，取首帧作为本地封面
                // The frame at time 0 becomes the local cover that generateSummary uploads when no
                // cover URL exists.
                Bitmap bitmap = retriever.getFrameAtTime(0);
                item.coverImage = bitmap;
            }

        } catch (SecurityException se) { // URI 的访问权限已失效
            Logger.w(TAG, "视频 URI 权限已失效（常见于应用升级后），使用默认元数据: " + item.videoUri, se);
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "视频权限获取失败，请重新关联绑定", Toast.LENGTH_SHORT).show());
            // This is the only place a metadata read marks the item FAILED; the posted toast goes
            // through the main looper because this method also runs on the executor.
            item.status = VideoStatus.FAILED;
            item.errorMessage = "视频未授权，请重新关联绑定";
        } catch (Exception e) {
            Logger.e(TAG, "获取视频元数据失败: " + e.getMessage(), e);
            // 使用默认值
            if (item.width == 0) item.width = 1920;
            if (item.height == 0) item.height = 1080;
            if (item.fps == 0) item.fps = 60;
        } finally {
            // The retriever is released whether or not the read succeeded.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    Logger.w(TAG, "释放 MediaMetadataRetriever 失败", e);
                }
            }
        }
        return item;
    }

    /**
     * 一次执行多个视频
     */
    private void initVideoList(List<VideoSummaryItem> newItems) {
        // Items whose file name is already in videoList are dropped. The rest are sorted by
        // capture time, appended, given cards and queued for processing, in that order.
        List<VideoSummaryItem> finalVideoItems = newItems.stream().filter(this::isInitVideoNew).collect(Collectors.toList());
        if (!finalVideoItems.isEmpty()) {

            sortByCaptureTimeAsc(finalVideoItems);

            videoList.addAll(finalVideoItems);
            // 为新添加的视频创建UI卡片
            for (VideoSummaryItem item : finalVideoItems) {
                addVideoToUI(item);
            }
            ((TextView) findViewById(R.id.add_video)).setText(String.format("添加视频 (%d/12)", videoList.size()));
            // 开始处理所有视频
            startBackgroundProcessing(finalVideoItems);
        }
    }

    /**
     * 将选中的 Uri 转为视频项并读取元数据
     */
    private List<VideoSummaryItem> initData(List<Uri> videoUris) {
        // Each URI is turned into an item with its metadata read synchronously, so callers either
        // run this on the executor or accept blocking.
        return videoUris.stream().map(this::createItemFromUri).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 重新读取已有视频项的元数据
     */
    private void initItemData(List<VideoSummaryItem> items) {
        // The collected list is not used; what matters is that generatedVideoMetadata updates
        // every item in place.
        items.stream().map(this::loadItemMetadata).filter(Objects::nonNull).collect(Collectors.toList());
    }

    boolean isInitVideoNew(VideoSummaryItem i) {
        // contains uses VideoSummaryItem.equals, so only the file name decides.
        return !videoList.contains(i);
    }

    /**
     * 一次只执行一个视频
     */
    private void chooseBestRally(VideoSummaryItem item, String videoId) {
        // Used after fresh analysis: the item's clip is replaced by the best rally, if one exists.
        queryVideoRallyAsync(item, videoId, rallies -> onBestRallyChosen(item, rallies));
    }

    private void chooseExistsRally(VideoSummaryItem item, String videoId) {
        // Used for saved-summary items: the saved clip is kept if it still matches a rally.
        queryVideoRallyAsync(item, videoId, rallies -> onExistingRallyChosen(item, rallies));
    }

    private void queryVideoRallyAsync(VideoSummaryItem item, String videoId, Consumer<List<GameRallyResp>> action) {
        api.getVideoDetail(videoId).enqueue(new Callback<BaseResult<VideoResp>>() {
            @Override
            public void onResponse(Call<BaseResult<VideoResp>> call, Response<BaseResult<VideoResp>> response) {
                // Starts empty, so an unsuccessful response counts as "no rallies" rather than an
                // error.
                List<GameRallyResp> rallies = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    VideoResp data = null;
                    BaseResult<VideoResp> body = response.body();
                    if (body.ifSuccess() && (data = body.getData()) != null) {
                        rallies = data.getGameRallies();
                    }
                }
                // Stored before the action runs, because the card text and the rally-change screen
                // read item.rallies.
                item.rallies = rallies;
                action.accept(rallies);
            }

            @Override
            public void onFailure(Call<BaseResult<VideoResp>> call, Throwable t) {
                Logger.w(TAG, "获取视频详情失败: " + videoId, t);
                // On a network failure item.rallies is left as it was, while the action still
                // receives an empty list.
                action.accept(new ArrayList<>()); // 失败时按空列表处理
            }
        });
    }

    private void onExistingRallyChosen(VideoSummaryItem item, List<GameRallyResp> rallies) {
        // The item ends up COMPLETED on every branch. With no rallies the saved startMs and endMs
        // are kept, so the clip still counts as valid for generation.
        if (rallies != null && !rallies.isEmpty()) {
            // 尝试匹配现有回合，匹配不到就使用最优回合
            GameRallyResp selectedRally = existsStrategy(rallies, item);
            if (selectedRally == null) {
                selectedRally = bestStrategy(rallies);
            }
            // Unreachable in practice for a non-empty list, since bestStrategy returns a rally
            // whenever the list has one; rally number 0 is still set in that case.
            if (selectedRally == null) {
                item.setSelectedRallyNumber(0);
                item.status = VideoStatus.COMPLETED;
            } else {
                // 更新视频信息
                item.setSelectedRallyNumber(selectedRally.getRallyOrder());
                item.setStartMs(selectedRally.getStartMs());
                item.setEndMs(selectedRally.getEndMs());
                item.status = VideoStatus.COMPLETED;
            }
        } else {
            item.setSelectedRallyNumber(0);
            item.rallies = Collections.emptyList();
            item.status = VideoStatus.COMPLETED;
        }
        // 更新UI显示
        renderVideoCard(item);
    }

    private void onBestRallyChosen(VideoSummaryItem item, List<GameRallyResp> rallies) {
        // 选择最优回合
        GameRallyResp selectedRally = bestStrategy(rallies);

        // With no rally, startMs and endMs stay 0, so hasValidCompletedClip leaves this video out
        // of the summary.
        if (selectedRally != null) {
            // 更新视频信息
            item.setSelectedRallyNumber(selectedRally.getRallyOrder());
            item.setStartMs(selectedRally.getStartMs());
            item.setEndMs(selectedRally.getEndMs());
        }

        // 更新UI显示
        renderVideoCard(item);
    }

    /**
     * 策略1：按 startMs 和 endMs 精确匹配现有回合
     */
    private GameRallyResp existsStrategy(List<GameRallyResp> rallies, VideoSummaryItem item) {

        if (rallies == null || rallies.isEmpty()) {
            return null;
        }

        for (GameRallyResp rally : rallies) {
            // A match needs the start and end to be equal to the millisecond; for example, a saved
            // clip 12000-18000 matches only a rally with exactly those bounds.
            if (rally.getStartMs().intValue() == item.getStartMs() && rally.getEndMs().intValue() == item.getEndMs()) {
                return rally;
            }
        }

        return null;
    }

    /**
     * Three passes, each taking the longest rally among those that qualify; a later pass runs only
     * if the earlier ones found nothing. Ties keep the earlier rally, because the comparison is
     * strictly greater.
     */
    private GameRallyResp bestStrategy(List<GameRallyResp> rallies) {
        if (rallies == null || rallies.isEmpty()) {
            return null;
        }

        GameRallyResp selectedRally = null;

        // 优先选择有精彩回合标记中最长的
        for (GameRallyResp rally : rallies) {
            if (rally.getInHighlightReel() != null && rally.getInHighlightReel()) {
                if (selectedRally == null || (rally.getEndMs() - rally.getStartMs()) > (selectedRally.getEndMs() - selectedRally.getStartMs())) {
                    selectedRally = rally;
                }
            }
        }

        // 如果没有精彩回合，选择时长适中（5-35秒）中最长的
        if (selectedRally == null) {
            for (GameRallyResp rally : rallies) {
                int duration = rally.getEndMs() - rally.getStartMs();
                // For example, with no highlight rallies and durations of 4000, 20000 and 40000
                // ms, only 20000 lies within 5000-35000, so that rally is chosen; with only 4000
                // and 40000, the last pass picks 40000.
                if (duration >= 5000 && duration <= 35000) {
                    if (selectedRally == null || duration > (selectedRally.getEndMs() - selectedRally.getStartMs())) {
                        selectedRally = rally;
                    }
                }
            }
        }

        // 如果没有就选最长的
        if (selectedRally == null) {
            for (GameRallyResp rally : rallies) {
                if (selectedRally == null || (rally.getEndMs() - rally.getStartMs()) > (selectedRally.getEndMs() - selectedRally.getStartMs())) {
                    selectedRally = rally;
                }
            }
        }
        return selectedRally;
    }

    void onStepProgress(VideoSummaryItem item, int progress, String status, String message) {
        // Analysis callbacks can arrive off the main thread, so the update is posted to it; only
        // the progress value is applied.
        runOnUiThread(() -> setProcessingProgress(item, progress));
    }

    void setProcessingProgress(VideoSummaryItem item, int progress) {
        // Any progress report moves the item into PROCESSING, which blocks generation until the
        // rally lookup completes.
        item.status = VideoStatus.PROCESSING;
        item.progress = progress;
        renderVideoCard(item);
    }

    void onVideoFailed(VideoSummaryItem item, String errorMessage) {
        // Posted to the main thread, where the item is marked FAILED and the error event is
        // logged.
        runOnUiThread(() -> onProcessError(item, errorMessage));
    }

    void onVideoUriUpdated(VideoSummaryItem item, String extractedVideoId) {
        // Marks the item COMPLETED before the rallies are known, then makes a blocking call that
        // stores the URI on the server so a saved summary can find the file again; a failed call
        // is only logged.
        item.videoId = extractedVideoId;
        item.status = VideoStatus.COMPLETED;
        item.progress = 100;
        // 保存视频Uri到服务器，以便后续查询
        UpdateVideoUriReq req = new UpdateVideoUriReq();
        req.setVideoId(extractedVideoId);
        req.setVideoPath(item.videoUri.toString());
        Call<BaseResult<Boolean>> call = api.updateVideoUri(req);
        try {
            Response<BaseResult<Boolean>> response = call.execute();
            if (response.isSuccessful()) {
                Logger.d(TAG, "更新视频URI成功: " + extractedVideoId);
            } else {
                Logger.w(TAG, "更新视频URI失败: " + extractedVideoId);
            }
        } catch (IOException err) {
            Logger.w(TAG, "更新视频URI失败: " + extractedVideoId, err);
        }
        // The rally lookup starts from the main thread and ends in onBestRallyChosen.
        runOnUiThread(() -> chooseBestRally(item, extractedVideoId));
    }

    void onRallyProcessed(VideoSummaryItem item, String extractedVideoId, AudioRallyResult rallyResult) {
        // Only the video id is used from this callback; the rally result itself comes from the
        // server through chooseBestRally.
        runOnUiThread(() -> onVideoProcessed(item, extractedVideoId));
    }

    private void onVideoProcessed(VideoSummaryItem item, String extractedVideoId) {
        item.videoId = extractedVideoId;
        item.progress = 100;
        item.status = VideoStatus.COMPLETED;
        // The home screen is told to refresh because a newly analysed video now exists.
        TennisApp.refreshHome = true;
        chooseBestRally(item, extractedVideoId);
    }

    private void onProcessError(VideoSummaryItem item, String errorMessage) {
        // The card shows this message, or a default text when it is empty; a message containing
        // "未授权" also shows the reauth button.
        item.status = VideoStatus.FAILED;
        item.errorMessage = errorMessage;
        renderVideoCard(item);
        // 错误日志上报
        EventLogUtil.log(new EventLog("VIDEO_PROCESS_ERROR", errorMessage, Build.VERSION.RELEASE, Build.BRAND,
                Build.MODEL, "SDK:" + Build.VERSION.SDK_INT, TennisApp.version));
    }

    /**
     * Each item becomes its own task on the single-thread executor, so the tasks run one after
     * another in capture-time order behind any work already queued.
     */
    private void startBackgroundProcessing(List<VideoSummaryItem> newVideos) {
        // 先按拍摄时间排序
        sortByCaptureTimeAsc(newVideos);
        // 将每个视频的处理任务提交到线程池
        for (int i = 0; i < newVideos.size(); i++) {
            VideoSummaryItem item = newVideos.get(i);
            singleThreadExecutor.execute(() -> {
                // The status is read when the task runs, not when it is queued; a COMPLETED or
                // FAILED item is skipped, and a WAITING one is analysed.
                VideoStatus statusToRecognize = item.status;
                if (statusToRecognize == VideoStatus.WAITING) {
                    audioProcessingHelper.processVideo(
                            item.videoUri,
                            "MEDIA",
                            false,
                            (progress, status, message) -> onStepProgress(item, progress, status, message),
                            (extractedVideoId, rallyResult) -> onRallyProcessed(item, extractedVideoId, rallyResult),
                            extractedVideoId -> onVideoUriUpdated(item, extractedVideoId),
                            errorMessage -> onVideoFailed(item, errorMessage)
                    );
                    // Redraws the card once processVideo returns; progress redraws come through
                    // the callbacks.
                    renderVideoCard(item);
                } else if (statusToRecognize == VideoStatus.PROCESSING) {
                    // 已有总结中的视频，直接匹配现有回合
                    chooseExistsRally(item, item.videoId);
                }
            });

        }
    }

    private void renderVideoCard(VideoSummaryItem item) {
        // Posts to the main thread, so callbacks and executor tasks may call it.
        runOnUiThread(() -> updateVideoInUI(item));
    }

    private void addVideoToUI(VideoSummaryItem item) {
        // 隐藏"无数据"提示
        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.content_container);
        // The "no data" view is hidden, because at least one card is about to be shown.
        View noDataView = contentContainer.findViewById(R.id.no_data);
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        // 获取月份
        int month = extractMonth(item.captureTime);
        // A FAILED item with no usable capture month is filed under month 1 so its error card
        // still appears; any other item without a valid month gets no card.
        if (month < 1 || month > 12) {
            if (item.status != VideoStatus.FAILED) {
                Logger.w(TAG, "无效的月份: " + month);
                return;
            }
            month = 1;
        }
        // 查找该月份是否已存在
        MonthViewInfo monthView = monthViews.get(month);
        // A new month section is inserted before the first header with a larger month, so sections
        // stay in month order.
        if (monthView == null) {
            // 找到正确的插入位置，保持月份顺序
            int insertPosition = findMonthInsertPosition(contentContainer, month);
            // 创建新的月份section
            monthView = createMonthSectionAtPosition(contentContainer, month, insertPosition);
        }
        // 添加视频卡片到该月份
        addVideoCardToMonth(monthView, item);
    }

    private void replaceVideoInUI(VideoSummaryItem oldItem, VideoSummaryItem newItem) {
        if (oldItem == null) {
            addVideoToUI(newItem);
            return;
        }
        // The old card is reused only when both capture times give the same valid month; otherwise
        // it is removed and a new card is built in the new month.
        String oldFileName = oldItem.fileName;
        int oldMonth = extractMonth(oldItem.captureTime);
        // 同一个月份时，直接复用原卡片
        if (oldMonth == extractMonth(newItem.captureTime) && oldMonth >= 1 && oldMonth <= 12) {
            // Re-keying the card and the month entry to the new file name, then binding the new
            // item, also rebinds the buttons to the new item.
            View cardView = videoCardViews.remove(oldFileName);
            if (cardView != null) {
                videoCardViews.put(newItem.fileName, cardView);
                MonthViewInfo monthView = monthViews.get(oldMonth);
                if (monthView != null) {
                    int index = monthView.videoFileNames.indexOf(oldFileName);
                    if (index >= 0) {
                        monthView.videoFileNames.set(index, newItem.fileName);
                    }
                }
                bindVideoCard(cardView, newItem);
            }
            return;
        }
        // 月份不同时，先移除旧卡片，再按新月份添加
        if (oldMonth >= 1 && oldMonth <= 12) {
            // If removing the old card empties its month, the header and container go too, as in
            // removeVideoFromUI.
            MonthViewInfo monthView = monthViews.get(oldMonth);
            if (monthView != null) {
                View cardView = videoCardViews.remove(oldFileName);
                if (cardView != null && cardView.getParent() != null) {
                    monthView.videoContainer.removeView(cardView);
                }
                monthView.videoFileNames.remove(oldFileName);
                if (monthView.videoFileNames.isEmpty()) {
                    ViewGroup contentContainer = (LinearLayout) findViewById(R.id.content_container);
                    if (monthView.monthHeaderView.getParent() != null) {
                        contentContainer.removeView(monthView.monthHeaderView);
                    }
                    if (monthView.videoContainer.getParent() != null) {
                        contentContainer.removeView(monthView.videoContainer);
                    }
                    monthViews.remove(oldMonth);
                    monthHeaderViews.remove(oldMonth);
                }
            }
        }
        addVideoToUI(newItem);
    }

    private int extractMonth(Long captureTime) {
        // Returns 0 for a null time or an error, which callers treat as "no valid month".
        if (captureTime == null) {
            return 0;
        }
        try {
            java.util.Date date = new java.util.Date(captureTime);
            // The month is formatted with pattern "MM" in the default time zone and parsed back,
            // so a March timestamp yields 3; a time near midnight at a month end can land in a
            // different month in another zone.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM", java.util.Locale.getDefault());
            return Integer.parseInt(sdf.format(date));
        } catch (Exception e) {
            Logger.e(TAG, "解析时间戳失败: " + e.getMessage());
            return 0;
        }
    }

    private int findMonthInsertPosition(LinearLayout container, int targetMonth) {
        // Scans children for month headers. For example, with headers 3 and 7 present and target
        // 5, it returns the index of header 7; with no larger header it returns the end of the
        // container.
        int childCount = container.getChildCount();
        // 查找应该插入的位置
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            // 检查是否是月份标题
            Integer currentMonth = getMonthFromView(child);
            if (currentMonth != null && currentMonth > targetMonth) {
                // 找到下一个月份，应该插入在它之前
                return i;
            }
        }
        // 如果没找到更大的月份，返回末尾位置
        return childCount;
    }

    private Integer getMonthFromView(View view) {
        // Children with no tv_month view, or whose text is not a number, count as not a month
        // header.
        TextView monthText = (TextView) view.findViewById(R.id.tv_month);
        if (monthText != null) {
            try {
                return Integer.parseInt(monthText.getText().toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private MonthViewInfo createMonthSectionAtPosition(LinearLayout contentContainer, int month, int position) {
        // 创建月份标题
        View monthHeaderView = getLayoutInflater().inflate(R.layout.item_month, contentContainer, false);
        TextView tvMonth = (TextView) monthHeaderView.findViewById(R.id.tv_month);
        tvMonth.setText(String.valueOf(month));
        // The header goes at position and its container right after it, so each month's cards sit
        // directly below its header.
        contentContainer.addView(monthHeaderView, position);
        monthHeaderViews.put(month, monthHeaderView);
        // 创建video_item容器
        MonthViewInfo monthView = new MonthViewInfo();
        monthView.monthHeaderView = monthHeaderView;
        monthView.videoContainer = new LinearLayout(this);
        monthView.videoContainer.setOrientation(LinearLayout.VERTICAL);
        monthView.videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        contentContainer.addView(monthView.videoContainer, position + 1);
        monthViews.put(month, monthView);
        return monthView;
    }

    private void addVideoCardToMonth(MonthViewInfo monthView, VideoSummaryItem item) {
        // 创建视频卡片
        View cardView = getLayoutInflater().inflate(R.layout.item_video_summary, monthView.videoContainer, false);
        // The card is bound before it is registered; both the map and the month list use the
        // item's current file name.
        bindVideoCard(cardView, item);
        // 添加到月份容器
        monthView.videoContainer.addView(cardView);
        videoCardViews.put(item.fileName, cardView);
        monthView.videoFileNames.add(item.fileName);
    }

    private void updateVideoInUI(VideoSummaryItem item) {
        // A no-op when no card exists under this file name, for example after a delete or for an
        // item that never got a card.
        View cardView = videoCardViews.get(item.fileName);
        if (cardView != null) {
            bindVideoCard(cardView, item);
        }
    }

    private void removeVideoFromUI(String fileName) {
        // The item leaves videoList first; if its month has no section, the call returns before
        // any view work.
        VideoSummaryItem videoItem = videoList.stream()
                .filter(item -> item.fileName.equals(fileName))
                .findFirst()
                .orElse(null);
        if (videoItem == null) {
            return;
        }
        videoList.remove(videoItem);
        int month = extractMonth(videoItem.captureTime);
        MonthViewInfo monthView = monthViews.get(month);
        if (monthView == null) {
            return;
        }
        // 移除视频卡片
        View cardView = videoCardViews.remove(fileName);
        if (cardView != null && cardView.getParent() != null) {
            monthView.videoContainer.removeView(cardView);
        }
        // 从列表中移除
        monthView.videoFileNames.remove(fileName);
        // 如果该月份下没有视频了，移除整个month section
        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.content_container);
        // An emptied month loses its header and container, so no blank month header remains.
        if (monthView.videoFileNames.isEmpty()) {
            if (monthView.monthHeaderView.getParent() != null) {
                contentContainer.removeView(monthView.monthHeaderView);
            }
            if (monthView.videoContainer.getParent() != null) {
                contentContainer.removeView(monthView.videoContainer);
            }
            monthViews.remove(month);
            monthHeaderViews.remove(month);
        }
        // 列表为空时显示 no_data
        if (videoList.isEmpty()) {
            View noDataView = contentContainer.findViewById(R.id.no_data);
            if (noDataView != null) {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 重新渲染全部内容，按月份分组显示
     */
    private void renderContent() {
        // Sorts videoList itself, then rebuilds every view from scratch; only the "no data" view
        // survives the clear.
        sortByCaptureTimeAsc(videoList);

        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.content_container);

        // 如果没有数据，显示"暂无视频"
        if (videoList.isEmpty()) {
            View noDataView = contentContainer.findViewById(R.id.no_data);
            if (noDataView != null) {
                noDataView.setVisibility(View.VISIBLE);
            }

            // 清空所有视图
            contentContainer.removeAllViews();
            // The "no data" view is taken out with all other children and added back as the first
            // child, visible.
            if (noDataView != null) {
                contentContainer.addView(noDataView);
            }
            monthViews.clear();
            monthHeaderViews.clear();
            videoCardViews.clear();
            return;
        }

        // 隐藏"暂无视频"提示
        View noDataView = contentContainer.findViewById(R.id.no_data);
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }

        // 清空所有视图
        contentContainer.removeAllViews();
        if (noDataView != null) {
            contentContainer.addView(noDataView);
        }
        monthViews.clear();
        monthHeaderViews.clear();
        videoCardViews.clear();

        // 按月份分组
        Map<Integer, List<VideoSummaryItem>> monthGroups = groupByMonth(videoList);

        // 按顺序添加月份section（确保月份按顺序显示）
        for (int month = 1; month <= 12; month++) {
            // Months are walked from 1 to 12 so sections appear in order. Items with no valid
            // month are not grouped and get no card in a full rebuild, even if FAILED.
            List<VideoSummaryItem> monthVideos = monthGroups.get(month);
            if (monthVideos != null && !monthVideos.isEmpty()) {
                addMonthSection(contentContainer, month, monthVideos);
            }
        }
    }

    private void addMonthSection(LinearLayout contentContainer, int month, List<VideoSummaryItem> videos) {
        // 创建月份标题
        View monthHeaderView = getLayoutInflater().inflate(R.layout.item_month, contentContainer, false);
        TextView tvMonth = (TextView) monthHeaderView.findViewById(R.id.tv_month);
        tvMonth.setText(String.valueOf(month));
        // Appends rather than inserts, which keeps months in order only because renderContent
        // calls it in ascending month order.
        contentContainer.addView(monthHeaderView);
        monthHeaderViews.put(month, monthHeaderView);

        // 创建video_item容器
        MonthViewInfo monthView = new MonthViewInfo();
        monthView.monthHeaderView = monthHeaderView;
        monthView.videoContainer = new LinearLayout(this);
        monthView.videoContainer.setOrientation(LinearLayout.VERTICAL);
        monthView.videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        contentContainer.addView(monthView.videoContainer);

        // 添加该月份的所有视频卡片
        for (VideoSummaryItem video : videos) {
            addVideoCardToMonth(monthView, video);
        }

        monthViews.put(month, monthView);
    }

    private Map<Integer, List<VideoSummaryItem>> groupByMonth(List<VideoSummaryItem> videos) {
        Map<Integer, List<VideoSummaryItem>> groups = new HashMap<>();
        for (VideoSummaryItem video : videos) {
            int month = extractMonth(video.captureTime);
            // Items whose month is outside 1-12 are left out of every group.
            if (month >= 1 && month <= 12) {
                if (!groups.containsKey(month)) {
                    groups.put(month, new ArrayList<>());
                }
                groups.get(month).add(video);
            }
        }
        return groups;
    }

    private void sortByCaptureTimeAsc(List<VideoSummaryItem> newItems) {
        if (newItems == null) {
            return;
        }
        // List.sort is stable, so items whose times compare equal keep their previous relative
        // order.
        newItems.sort(AISummarySettingActivity::compareByCaptureTime);
    }

    // 拍摄时间缺失时视为相等
    static int compareByCaptureTime(VideoSummaryItem first, VideoSummaryItem second) {
        // If either time is null the pair counts as equal; for example, an item with no capture
        // time stays where it was relative to its neighbours.
        if (first.captureTime != null && second.captureTime != null) {
            return first.captureTime.compareTo(second.captureTime);
        }
        return 0;
    }

    private void bindVideoCard(View cardView, VideoSummaryItem item) {
        // 获取UI组件
        ImageView ivCover = cardView.findViewById(R.id.video_cover);
        TextView tvCaptureTime = cardView.findViewById(R.id.tv_capture_time);
        TextView tvDuration = cardView.findViewById(R.id.tv_duration);

        // 进度显示区域
        ProgressBar progressBar = cardView.findViewById(R.id.progress_bar);
        TextView tvProgressPercent = cardView.findViewById(R.id.tv_progress_percent);

        // 错误信息
        TextView tvErrorInfo = cardView.findViewById(R.id.error_info);

        View actionButtons = cardView.findViewById(R.id.action_buttons_container);
        View btnModifyRally = cardView.findViewById(R.id.btn_modify_rally);
        View btnReplaceVideo = cardView.findViewById(R.id.btn_replace_video);
        View btnDeleteVideo = cardView.findViewById(R.id.btn_delete_video);



        // 各状态对应的容器
        View ll_successful_container = cardView.findViewById(R.id.successful_container);
        View ll_progressing_container = cardView.findViewById(R.id.progressing_container);
        View ll_error_container = cardView.findViewById(R.id.error_container);

        View error_buttons_container = cardView.findViewById(R.id.error_buttons_container);

        // 等待处理中的提示
        View img_wait_container = cardView.findViewById(R.id.wait_container);

        // 视频属性参数显示
        TextView video_orientation_tag = cardView.findViewById(R.id.video_orientation_tag);
        TextView video_fps_tag = cardView.findViewById(R.id.video_fps_tag);


        // 先隐藏错误操作按钮
        error_buttons_container.setVisibility(View.GONE);

        // 设置封面图
        if (!StringChecks.isNullOrEmpty(item.cover)) {
            // A server cover wins over the local bitmap; with neither, the image view keeps
            // whatever it showed before, which matters when a card is reused.
            Glide.with(this).load(item.cover).thumbnail(0.1F).into(ivCover);
        } else if (item.coverImage != null){
            ivCover.setImageBitmap(item.coverImage);
        }
        // 设置拍摄时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        tvCaptureTime.setText("拍摄时间: " + (item.captureTime != null ? sdf.format(new Date(item.captureTime)) : "--"));
        // 设置视频时长
        tvDuration.setText("视频时长: " + TimeTransformUtil.formatMs(item.duration));

        // Square videos (width equal to height) are labelled portrait, because only a strictly
        // greater width counts as landscape.
        video_orientation_tag.setText(item.width > item.height ? "横屏" : "竖屏");
        video_fps_tag.setText(item.fps + "帧");

        // 根据状态显示不同内容
        switch (item.status) {
            // Exactly one of the wait, progress, success and error containers is made visible per
            // status.
            case WAITING: {
                ll_successful_container.setVisibility(View.GONE);
                ll_progressing_container.setVisibility(View.GONE);
                ll_error_container.setVisibility(View.GONE);

                img_wait_container.setVisibility(View.VISIBLE);

                break;
            }
            case PROCESSING: {
                ll_successful_container.setVisibility(View.GONE);
                ll_progressing_container.setVisibility(View.VISIBLE);
                ll_error_container.setVisibility(View.GONE);

                img_wait_container.setVisibility(View.GONE);

                progressBar.setProgress(item.progress);
                tvProgressPercent.setText(item.progress + "%");

                break;
            }
            case COMPLETED: {
                ll_successful_container.setVisibility(View.VISIBLE);
                ll_progressing_container.setVisibility(View.GONE);
                ll_error_container.setVisibility(View.GONE);

                img_wait_container.setVisibility(View.GONE);

                break;
            }
            case FAILED: {
                ll_successful_container.setVisibility(View.GONE);
                ll_progressing_container.setVisibility(View.GONE);
                img_wait_container.setVisibility(View.GONE);

                ll_error_container.setVisibility(View.VISIBLE);
                // For FAILED the success buttons are hidden here, and the error buttons are
                // configured below.
                actionButtons.setVisibility(View.GONE);
                // 显示错误信息
                tvErrorInfo.setText(StringChecks.isNullOrEmpty(item.errorMessage) ? "分析失败，请删除重试" : item.errorMessage);
                break;
            }
            default:
                break;
        }


        // 根据状态设置操作按钮
        if (item.status == VideoStatus.FAILED) {
            // 授权失效时显示重新授权按钮
            View btnReauth = cardView.findViewById(R.id.btn_reauth_video);
            View btnDelete = cardView.findViewById(R.id.btn_delete_error_video);
            // 异常删除
            error_buttons_container.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);

            btnDelete.setOnClickListener(v -> deleteVideo(item.fileName));

            String err = item.errorMessage;
            // The reauth button depends on the message text, so it appears only for messages
            // containing "未授权", such as the one set on a SecurityException.
            if (err != null && err.contains("未授权")) {
                btnReauth.setVisibility(View.VISIBLE);
                btnReauth.setOnClickListener(v -> showReauthVideoNotice(item));
            } else {
                btnReauth.setVisibility(View.GONE);
            }
        } else if (item.status == VideoStatus.COMPLETED) {
            // Listeners are set again on every bind and capture this item, so a card reused for a
            // replacement video acts on the new item.
            actionButtons.setVisibility(View.VISIBLE); // success操作按钮
            btnModifyRally.setOnClickListener(v -> onVideoModifyRallyClicked(item, v));
            btnReplaceVideo.setOnClickListener(v -> onVideoReplaceVideoClicked(item, v));
            btnDeleteVideo.setOnClickListener(v -> onVideoDeleteVideoClicked(item, v));

            TextView tvSelectedRally = (TextView) cardView.findViewById(R.id.tv_selected_rally);
            // A missing rally list counts as 0 rallies and shows the suggestion to replace the
            // video.
            int rallyCount = item.rallies != null ? item.rallies.size() : 0;
            int selectedRallyNumber = item.getSelectedRallyNumber();
            setSelectedRallyText(tvSelectedRally, rallyCount, selectedRallyNumber);
        } else {
            actionButtons.setVisibility(View.GONE);
        }
    }

    private void setSelectedRallyText(TextView tvSelectedRally, int rallyCount, int selectedRallyNumber) {
        if (rallyCount == 0) {
            tvSelectedRally.setText("未识别到任何回合，建议更换视频");
        } else {
            // 格式：已从 {0}个 回合中选取回合 #{1} 作为精彩回合
            String prefix = "已从 ";
            String suffix = "个 回合中选取回合 #";
            String mainPart = " 作为精彩回合";

            String fullText = prefix + rallyCount + suffix + selectedRallyNumber + mainPart;

            // 创建文本样式
            SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);
            // For example, with 8 rallies and rally 3, the text reads "已从 8个 回合中选取回合 #3 作为精彩回合"
            // and the span colours just "回合 #3".
            int start = fullText.indexOf("回合 #" + selectedRallyNumber);
            int end = start + ("回合 #" + selectedRallyNumber).length();

            // 设置前景色为主题色
            spannable.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            tvSelectedRally.setText(spannable);
        }
    }

    private void deleteVideo(String fileName) {
        // The label is refreshed after removal so the count matches videoList.
        removeVideoFromUI(fileName);
        ((TextView) findViewById(R.id.add_video)).setText(String.format("添加视频 (%d/12)", videoList.size()));
    }

    private void showReauthVideoNotice(VideoSummaryItem item) {
        // The file name is copied so the user can paste it into the document picker's search; an
        // empty name copies nothing.
        String fileName = item.fileName != null ? item.fileName : "";
        // 复制文件名到剪贴板，方便用户手动搜索
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null && !fileName.isEmpty()) {
            ClipData clip = ClipData.newPlainText("video_name", fileName);
            cm.setPrimaryClip(clip);
        }
        String fileNameTip = fileName.isEmpty() ? "（无法获取，请手动在文件管理器中找到该视频）" : fileName;
        // For a file name starting with "reauth_", a hint is added that search may not find the
        // file and it may have to be located by hand.
        if (fileName.startsWith("reauth_")) {
            fileNameTip = fileNameTip + "\n（若无法通过搜索找到，请在文件管理器中手动定位该视频）";
        }
        String msg = "本地视频授权已失效，需要重新在文件系统中搜索并关联。步骤如下：\n" +
                "1. 点击下方「重新授权」按钮，将打开系统文件夹\n" +
                "2. 在文件夹中点击右上角搜索，粘贴已复制的文件名进行精确搜索\n" +
                "3. 选中正确的视频文件，即可完成授权（未查找到则可能已删除）\n\n" +
                "视频文件名已复制到粘贴板。\n文件名: " + fileNameTip;
        SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                "重新授权本地视频",
                msg,
                Arrays.asList(
                        new SafeDialogFragment.DialogButton("取消"),
                        new SafeDialogFragment.DialogButton("重新授权", getResources().getColor(R.color.red), true)
                ),
                button -> onReauthConfirmed(item, button));
        SafeDialogFragment.showSafe(this, dialog, "reauth_video_notice");
    }

    void onReauthConfirmed(VideoSummaryItem item, SafeDialogFragment.DialogButton clicked) {
        if (clicked.isPositiveButton) {
            // The target is recorded before the picker opens, and onActivityResult reads it when
            // the result comes back.
            waitReauthFileName.set(item.fileName);
            openReauthVideoPicker();
        }
    }

    private void openReauthVideoPicker() {
        // Single selection only, with persistable read permission requested, since the new URI has
        // to keep working after the app restarts.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(intent, "选择要重新授权的视频"), REQUEST_CODE_REAUTH_VIDEO);
    }

    /**
     * 修改精彩回合
     */
    private void onVideoModifyRallyClicked(VideoSummaryItem item, View view) {
        goToChangeRallyActivity(item);
    }

    private static boolean isProcessing(VideoSummaryItem item) {
        return item.status == VideoStatus.PROCESSING;
    }

    private static boolean isCompleted(VideoSummaryItem item) {
        return item.status == VideoStatus.COMPLETED;
    }

    /**
     * The same test confirmGenerateSummary uses to choose which clips go into the summary.
     */
    private static boolean hasValidCompletedClip(VideoSummaryItem item) {
        return item.status == VideoStatus.COMPLETED && item.endMs > 0;
    }

    private void goToChangeRallyActivity(VideoSummaryItem item) {
        // Opens the chooser only when rallies exist; the file name is recorded so the result can
        // find the item again.
        if (item != null && item.rallies != null && !item.rallies.isEmpty()) {
            // 存储更换目标
            waitChangeRallyFileName.set(item.fileName);
            // videoUri is not serialized, so its string form is put in videoPath before the item
            // is sent as JSON.
            item.videoPath = item.videoUri.toString();

            // 启动VideoChangeRallyActivity
            Intent intent = new Intent(this, VideoChangeRallyActivity.class);
            intent.putExtra("item", gson.toJson(item));
            startActivityForResult(intent, REQUEST_CODE_CHANGE_RALLY);
        } else {
            showToast("没有可用的回合数据，建议更换此视频");
        }
    }

    /**
     * 点击“更换视频”按钮时执行。
     */
    private void onVideoReplaceVideoClicked(VideoSummaryItem item, View view) {
        // Recording the target right after launching still works, because the picker result
        // arrives only after this method has returned.
        openGalleryForVideos(true);
        waitChangeVideoFileName.set(item.fileName);
    }

    private void onVideoDeleteVideoClicked(VideoSummaryItem item, View view) {
        deleteVideo(item.fileName);
    }

    private void showToast(String message) {
        Toast.makeText(AISummarySettingActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    private String getCurrentYearMonth() {
        // Gives the current four-digit year followed by 年, then the month with no leading zero
        // followed by 月, in the default locale.
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy年M月", java.util.Locale.getDefault());
        return dateFormat.format(new java.util.Date());
    }

}

/*
 * Drives the summary page through two asynchronous loads started in onCreate, the video detail and
 * the member info, which can finish in either order. The AI request starts only once both
 * videoResp and member are set, so whichever of onVideoLoaded and onMemberLoaded runs second may
 * start it. The AI flow runs its upload and cover collection on the single-thread executor, sends
 * the request back on the main thread, then polls the description through mainHandler until text
 * arrives, an error occurs or the poll limit is reached. The clip preview is a CompositionPlayer
 * built off the main thread and attached by setupPlayer. The aiRunning flag keeps two AI runs from
 * overlapping.
 */
package com.lanreto.ralvovel.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.CompositionPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.AiAnalysisVideoReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.SummaryRallyResp;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.bo.ExportParam;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.AppHelper;
import app.session.UserCache;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import transition.TransitionType;

/**
 * The AI tennis summary of one summary video (extra "videoId"): title, clip count and length, a
 * preview of the summary timeline, and the AI text. With extra "withAi" (sent by the setup page)
 * the AI text is asked for as soon as the member check allows it. "save video" opens
 * AISummaryExportActivity, "adjust clips" opens AISummarySettingActivity.
 */
@OptIn(markerClass = UnstableApi.class)
public class AISummaryActivity extends AppCompatActivity {
    private static final String TAG = "AISummaryActivity";
    /**
     * Key of the one-shot refresh flag in the shared preferences; onResume clears it before
     * posting the reload.
     */
    static final String PREF_SHOULD_REFRESH = "should_refresh_ai_summary";
    /** Interval and number of polls of video/desc while the AI text is produced. */
    static final long DESC_POLL_INTERVAL_MS = 3000;
    /**
     * Together with the interval: 60 polls 3 s apart, so the timeout message comes at least about
     * 180 s after the request is accepted, well after the 60 s countdown reaches zero.
     */
    static final int DESC_POLL_MAX = 60;
    /** Shown countdown of the AI analysis, in seconds. */
    private static final int ESTIMATED_SECONDS = 60;
    /** Token of the countdown's posted ticks, so t() removes them alone. */
    private static final Object TICK_TOKEN = new Object();

    /**
     * Main-thread handler carrying the polls, the reload, the ready check and the countdown ticks;
     * onDestroy empties all of them by passing a null token.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so preview builds and the AI upload step run one at a time in the order
     * they were submitted. shutdownNow in onDestroy stops new work and interrupts the running
     * task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ServerApi api;
    SegmentedVideoExportHelper exportHelper;
    String videoId;
    boolean withAi;
    VideoResp videoResp;
    /**
     * Null until the first detail arrives; that null is what makes onVideoLoaded render the list
     * rather than refresh it.
     */
    List<SummaryRallyResp> summaryRallies;
    /**
     * Null until the member answer arrives; requestAiSummary shows the loading toast and stops
     * while it is null.
     */
    MemberResp member;
    CompositionPlayer compositionPlayer;
    PlayerView playerView;
    /**
     * Output settings of the current preview. Its width and height go to the export page; it stays
     * null until a detail with at least one clip has been rendered.
     */
    ExportParam previewParam;
    /**
     * Address sent with the AI request. Each background step resets it to null, and it stays null
     * if the path is neither http nor a local file, or if the upload fails.
     */
    String analysisVideoUrl;
    /**
     * Polls made in the current AI run; reset to 0 when the request is accepted.
     */
    int descPollCount;
    /**
     * Seconds still shown in the countdown; it drops by one per tick, starting from
     * ESTIMATED_SECONDS.
     */
    int remainingSeconds;
    /**
     * True from the start of an AI request until text arrives or onAiFailed runs; while true,
     * requestAiSummary and the regenerate button do nothing.
     */
    boolean aiRunning;

    private TextView tvMainTitle;
    private TextView tvSubtitle;
    private TextView tvSummaryContent;
    private View aiSummaryContainer;
    private View aiSummaryBtn;
    private View btnRetryGenerate;
    private View loadingOverlay;
    private View loadingState;
    private TextView tvLoadingMessage;
    private TextView tvEstimatedTime;
    private ImageView aiIcon;
    private ImageView coverView;
    private FrameLayout videoContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_summary);

        videoId = getIntent().getStringExtra("videoId");
        withAi = getIntent().getBooleanExtra("withAi", false);
        // Without a video id nothing can load, so the page closes. The return keeps the rest of
        // onCreate from running on a finishing activity.
        if (videoId == null || videoId.isEmpty()) {
            Toast.makeText(this, "视频信息缺失", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // api and exportHelper must exist before the loads below, because their callbacks and the
        // preview build use them.
        api = RetrofitClient.getClient().create(ServerApi.class);
        exportHelper = new SegmentedVideoExportHelper(this, R.drawable.watermark);
        initViews();
        // The detail and member requests run in parallel, so their answers can arrive in either
        // order; each handler checks whether the other's data is already present.
        loadVideo(withAi);
        UserCache.fetchMemberInfo(new AISummaryResponseConsumer(this, withAi, 1));
    }

    private void initViews() {
        tvMainTitle = findViewById(R.id.tv_main_title);
        tvSubtitle = findViewById(R.id.tv_subtitle);
        tvSummaryContent = findViewById(R.id.tv_summary_content);
        aiSummaryContainer = findViewById(R.id.ai_summary_container);
        aiSummaryBtn = findViewById(R.id.ai_summary_btn);
        btnRetryGenerate = findViewById(R.id.btn_retry_generate);
        loadingOverlay = findViewById(R.id.loading_overlay);
        loadingState = findViewById(R.id.loading_state);
        tvLoadingMessage = findViewById(R.id.tv_loading_message);
        tvEstimatedTime = findViewById(R.id.tv_estimated_time);
        aiIcon = findViewById(R.id.ai_icon);
        coverView = findViewById(R.id.video_preview);
        videoContainer = findViewById(R.id.video_container);

        View root = findViewById(R.id.root_layout);
        ViewCompat.setOnApplyWindowInsetsListener(root, new ApplyInsetsListener(this, 0, root));

        findViewById(R.id.btn_back).setOnClickListener(new AISummaryClickListener(this, 0));
        aiSummaryBtn.setOnClickListener(new AISummaryClickListener(this, 1));
        btnRetryGenerate.setOnClickListener(new AISummaryClickListener(this, 2));
        tvSummaryContent.setOnClickListener(new AISummaryClickListener(this, 3));
        coverView.setOnClickListener(new AISummaryImageClickListener(this, coverView, videoContainer, 0));
        videoContainer.setOnClickListener(new AISummaryImageClickListener(this, coverView, videoContainer, 1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only getIntent is updated. videoId and withAi were read in onCreate, so the page does
        // not reload for the new intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set by AISummaryExportActivity after a saved export; the detail is read again once.
        SharedPreferences prefs = (SharedPreferences) AppHelper.getInstance().prefs;
        // The flag is cleared before the reload is posted, so each set flag triggers one reload. A
        // null prefs object skips the check.
        if (prefs != null && prefs.getBoolean(PREF_SHOULD_REFRESH, false)) {
            prefs.edit().putBoolean(PREF_SHOULD_REFRESH, false).apply();
            // Posted rather than run inline, so the reload runs after onResume has returned.
            mainHandler.post(new AISummaryRunnable2(this, 4));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause only: the player stays built, so the preview resumes from the same position.
        if (compositionPlayer != null) {
            compositionPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending polls and ticks are dropped so they cannot touch the views after destruction.
        // The executor stops, and its running upload or preview build is interrupted. The player
        // and its view are released last.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        releasePlayer();
    }

    /**
     * Asynchronous detail fetch. startAi is passed through and decides whether a missing AI text
     * is requested. Only a success code with non-null data counts; anything else goes to
     * onLoadError, which only logs and toasts and leaves the content already shown in place.
     */
    void loadVideo(boolean startAi) {
        api.getVideoDetail(videoId).enqueue(new Callback<BaseResult<VideoResp>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult<VideoResp>> call, @NonNull Response<BaseResult<VideoResp>> response) {
                BaseResult<VideoResp> body = response.body();
                if (body != null && body.ifSuccess() && body.getData() != null) {
                    new AISummaryResponseConsumer(AISummaryActivity.this, startAi, 0).accept(body.getData());
                } else {
                    onLoadError(AISummaryActivity.this, new IllegalStateException(body != null ? body.getMsg() : "HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult<VideoResp>> call, @NonNull Throwable t) {
                // A Throwable that is not an Exception, such as an Error, is wrapped so
                // onLoadError can take an Exception.
                onLoadError(AISummaryActivity.this, t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    /**
     * Always logs, but shows the toast only while the page is not finishing.
     */
    static void onLoadError(AISummaryActivity a, Exception e) {
        Logger.e(TAG, "load summary video failed", e);
        if (a.isFinishing()) return;
        Toast.makeText(a, "加载总结视频失败", Toast.LENGTH_SHORT).show();
    }

    /** Shows the video, its clips and its AI text; asks for the AI text when startAi and none exists. */
    static void onVideoLoaded(AISummaryActivity a, boolean startAi, VideoResp video) {
        // The answer may arrive after the page closed. This guard keeps Glide and the view updates
        // off a destroyed activity.
        if (a.isFinishing() || a.isDestroyed()) return;
        a.videoResp = video;
        // A null name falls back to the fixed title; an empty name is shown as empty.
        a.tvMainTitle.setText(video.getVideoName() != null ? video.getVideoName() : "AI 网球总结");
        if (video.getVideoCover() != null) {
            Glide.with(a).load(video.getVideoCover()).placeholder(R.drawable.placeholder_video).into(a.coverView);
        }
        // The listeners are set again on every detail load, so each holds the latest VideoResp.
        a.findViewById(R.id.btn_save_video).setOnClickListener(new AISummaryVideoClickListener(a, video, 1));
        a.findViewById(R.id.tv_adjust_segments).setOnClickListener(new AISummaryVideoClickListener(a, video, 2));
        a.findViewById(R.id.video_card).setOnClickListener(new AISummaryVideoClickListener(a, video, 0));

        String desc = video.getVideoDesc();
        // A text made only of spaces counts as missing.
        if (desc != null && !desc.trim().isEmpty()) {
            a.showSummaryText(desc);
        } else {
            a.aiSummaryContainer.setVisibility(View.GONE);
            a.aiSummaryBtn.setVisibility(View.VISIBLE);
            // The member is needed too. If it is still loading, this branch does nothing, and the
            // member handler can start the request later.
            if (startAi && a.member != null) {
                a.requestAiSummary();
            }
        }
        // A null clip list is treated as empty, so the subtitle shows 0 clips and no preview is
        // built.
        List<SummaryRallyResp> rallies = video.getSummaryRallies() != null ? video.getSummaryRallies() : new ArrayList<>();
        // The first load renders the list. Later loads, after an export or an edit, go through
        // refreshList, which removes the old player first.
        if (a.summaryRallies == null) {
            renderList(a, rallies);
        } else {
            refreshList(a, rallies);
        }
    }

    /** The member gate of the AI text: free users see the member offer instead. */
    static void onMemberLoaded(AISummaryActivity a, boolean startAi, MemberResp info) {
        if (a.isFinishing() || a.isDestroyed()) return;
        a.member = info;
        // The icon follows the membership even when no AI request follows.
        a.aiIcon.setImageResource(isVip(info) ? R.drawable.membership_ai : R.drawable.ai_summary_member_ad);
        // Both the passed flag and the page's withAi must be set. A missing detail means waiting
        // for onVideoLoaded, and existing text prevents a second request.
        if (startAi && a.withAi && a.videoResp != null && !a.hasSummaryText()) {
            a.requestAiSummary();
        }
    }

    static boolean isVip(MemberResp info) {
        // Any vip value other than FREE, ignoring case, counts as a member. Null info or a null
        // vip counts as free; "free" also counts as free.
        return info != null && info.getVip() != null && !info.getVip().equalsIgnoreCase("FREE");
    }

    /** Clip count and length, then the preview composition built off the main thread. */
    static void renderList(AISummaryActivity a, List list) {
        // The raw List is cast without a check; callers pass SummaryRallyResp items.
        @SuppressWarnings("unchecked")
        List<SummaryRallyResp> rallies = (List<SummaryRallyResp>) list;
        // Stored before the preview work starts, so createPreviewParam and the AI step read this
        // same list.
        a.summaryRallies = rallies;
        long totalMs = 0;
        for (SummaryRallyResp rally : rallies) {
            // Only clips with both ends set and the end after the start add to the length. For
            // clips 1000–5000 and 8000–9500 the total is 4000 + 1500 = 5500 ms. A clip with a null
            // end adds nothing but still counts toward the clip number.
            if (G(rally)) totalMs += rally.getEndMs() - rally.getStartMs();
        }
        // The total is narrowed to int before formatMs.
        a.tvSubtitle.setText(a.getString(R.string.summary_text_with_highlight,
                rallies.size(), TimeTransformUtil.formatMs((int) totalMs)));
        // With no clips the subtitle still updates, but no previewParam or preview is made, so an
        // earlier previewParam stays as it was.
        if (rallies.isEmpty()) return;
        // Made on the main thread before the build starts; the background task reads this value.
        a.previewParam = a.createPreviewParam();
        // The composition is built on the worker. setupPlayer touches views, so it is handed back
        // to the UI thread.
        a.executor.execute(() -> {
            try {
                Composition composition = a.exportHelper.buildPreviewComposition(rallies, a.previewParam, true);
                // A null composition leaves the cover up and no player, so a tap on the cover
                // shows the loading toast.
                if (composition != null) {
                    a.runOnUiThread(() -> a.setupPlayer(composition));
                }
            } catch (Exception e) {
                Logger.e(TAG, "build preview failed", e);
            }
        });
    }

    /** The clips changed (after an edit or export): drop the old preview and render again. */
    static void refreshList(AISummaryActivity a, List list) {
        // The old player and its view go first, so a new one is never added beside them. The cover
        // shows again until the new preview is played.
        a.releasePlayer();
        a.coverView.setVisibility(View.VISIBLE);
        renderList(a, list);
    }

    /** Sends the AI analysis request with the clip covers and the uploaded video address. */
    static void applyList(AISummaryActivity a, List list) {
        // Runs on the main thread after the background step, and stops if the page closed during
        // the upload.
        if (a.isFinishing() || a.isDestroyed()) return;
        AiAnalysisVideoReq req = new AiAnalysisVideoReq();
        req.setVideoId(a.videoId);
        // May be null when no address was found; the request is still sent with the covers.
        req.setVideoUrl(a.analysisVideoUrl);
        @SuppressWarnings("unchecked")
        List<String> images = (List<String>) list;
        req.setImages(images);
        a.api.aiAnalysisSummaryVideo(req).enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult<Void>> call, @NonNull Response<BaseResult<Void>> response) {
                if (response.body() != null && response.body().ifSuccess()) {
                    // Reset before the first poll, so each run gets the full DESC_POLL_MAX polls.
                    a.descPollCount = 0;
                    // The first poll comes one interval after the request is accepted.
                    a.mainHandler.postDelayed(new AISummaryRunnable2(a, 0), DESC_POLL_INTERVAL_MS);
                } else {
                    a.onAiFailed(response.body() != null ? response.body().getMsg() : "AI 分析请求失败");
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult<Void>> call, @NonNull Throwable t) {
                a.onAiFailed("网络异常，AI 分析请求失败");
            }
        });
    }

    /**
     * Must run after summaryRallies is set, because the output size is computed from the clips.
     */
    ExportParam createPreviewParam() {
        ExportParam param = new ExportParam();
        param.setVideoId(videoId);
        param.setShowWatermark(true);
        param.setShowRoundLabel(false);
        param.setTransition(TransitionType.MONTH);
        param.setSpeed(1.0f);
        int[] size = exportHelper.computeOutputSizeForSummary(summaryRallies);
        param.setWidth(size[0]);
        param.setHeight(size[1]);
        param.setShowMonthLabel(true);
        return param;
    }

    @SuppressLint("ClickableViewAccessibility")
    void setupPlayer(Composition composition) {
        // The composition arrives from the worker and may come after the page closed.
        if (isFinishing() || isDestroyed()) return;
        // Drops any earlier player, so the container only ever holds one PlayerView.
        releasePlayer();
        compositionPlayer = new CompositionPlayer.Builder(this).build();
        compositionPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    mainHandler.post(new AISummaryRunnable2(AISummaryActivity.this, 3));
                } else if (state == Player.STATE_ENDED && compositionPlayer != null) {
                    // At the end the preview rewinds and pauses instead of staying on the last
                    // frame. The null check covers a release that happens between callbacks.
                    compositionPlayer.seekTo(0, 0L);
                    compositionPlayer.pause();
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Logger.e(TAG, "preview error", error);
                // The error only produces a toast; the player stays in place.
                Toast.makeText(AISummaryActivity.this, "预览播放错误: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        playerView = new PlayerView(this);
        // No built-in controls; play and pause come from the page's own tap handlers.
        playerView.setUseController(false);
        videoContainer.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setPlayer(compositionPlayer);
        compositionPlayer.setComposition(composition);
        // Prepared without setting play-when-ready, so the preview loads but waits for a tap.
        compositionPlayer.prepare();
    }

    /** The player is ready: the cover hides once playback is asked for. */
    static void g(AISummaryActivity a) {
        // Readiness alone keeps the cover. It hides here only if a tap already asked for playback;
        // otherwise onImageClick hides it later.
        if (a.compositionPlayer != null && a.compositionPlayer.getPlayWhenReady()) {
            a.coverView.setVisibility(View.GONE);
        }
    }

    void releasePlayer() {
        // The view is detached from the player before it is removed, then the player is released.
        // Both fields become null so later checks see no preview.
        if (playerView != null) {
            playerView.setPlayer(null);
            videoContainer.removeView(playerView);
            playerView = null;
        }
        if (compositionPlayer != null) {
            compositionPlayer.release();
            compositionPlayer = null;
        }
    }

    /** Cover tap: start the preview (it is built once the clips are loaded). */
    static void onImageClick(AISummaryActivity a, ImageView cover, View container, View v) {
        // A null player means the build is still running, failed, or there were no clips.
        if (a.compositionPlayer == null) {
            Toast.makeText(a, "预览加载中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        cover.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        a.compositionPlayer.setPlayWhenReady(true);
    }

    /** Player tap: pause or resume. */
    static void onImageToggleClick(AISummaryActivity a, ImageView cover, View container, View v) {
        if (a.compositionPlayer == null) return;
        // isPlaying is also false while buffering, so a tap then asks to play again instead of
        // pausing.
        if (a.compositionPlayer.isPlaying()) {
            a.compositionPlayer.pause();
        } else {
            cover.setVisibility(View.GONE);
            a.compositionPlayer.setPlayWhenReady(true);
        }
    }

    static void onViewClick(AISummaryActivity a, View v) {
        a.finish();
    }

    /** "AI summary" button. */
    static void onActionClick(AISummaryActivity a, View v) {
        // Marks the page as wanting AI before requestAiSummary runs its member and running checks.
        a.withAi = true;
        a.requestAiSummary();
    }

    /** "Generate again": clears the stored text on the server, then asks again. */
    static void onButtonClick(AISummaryActivity a, View v) {
        // Ignored during a run, so the stored text is not cleared under an analysis in progress.
        if (a.aiRunning) return;
        a.api.clearVideoDesc(a.videoId).enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult<Void>> call, @NonNull Response<BaseResult<Void>> response) {
                // The local text is cleared only after the server has cleared its copy.
                // hasSummaryText is then false when the new request starts.
                if (response.body() != null && response.body().ifSuccess()) {
                    a.tvSummaryContent.setText("");
                    a.aiSummaryContainer.setVisibility(View.GONE);
                    a.requestAiSummary();
                } else {
                    Toast.makeText(a, "重新生成失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult<Void>> call, @NonNull Throwable t) {
                Toast.makeText(a, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Summary text tap: expand or fold it. */
    static void onOptionClick(AISummaryActivity a, View v) {
        TextView text = (TextView) v;
        // Toggles between 6 lines and no limit; any limit other than 6 folds to 6 on the first
        // tap.
        text.setMaxLines(text.getMaxLines() == 6 ? Integer.MAX_VALUE : 6);
    }

    static void onVideoClick(AISummaryActivity a, VideoResp video, View v) {
        // A tap on the card behaves like a tap on the preview itself: pause, or hide the cover and
        // play.
        onImageToggleClick(a, a.coverView, a.videoContainer, v);
    }

    /** "Save video": the export page gets the preview's output size. */
    static void onVideoActionClick(AISummaryActivity a, VideoResp video, View v) {
        Intent intent = new Intent(a, AISummaryExportActivity.class);
        intent.putExtra("videoId", video.getVideoId());
        // With no clips there is no previewParam, and the export page gets no size extras.
        if (a.previewParam != null) {
            intent.putExtra("outputWidth", a.previewParam.getWidth());
            intent.putExtra("outputHeight", a.previewParam.getHeight());
        }
        a.startActivity(intent);
    }

    /** "Adjust clips": the setup page in edit mode. */
    static void onVideoOptionClick(AISummaryActivity a, VideoResp video, View v) {
        Intent intent = new Intent(a, AISummarySettingActivity.class);
        intent.putExtra("videoId", video.getVideoId());
        a.startActivity(intent);
    }

    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The text in the view is the page's only record of an existing summary; the regenerate path
     * empties it.
     */
    boolean hasSummaryText() {
        return tvSummaryContent.getText() != null && tvSummaryContent.getText().length() > 0;
    }

    /**
     * Member-gated: a free member is sent to the subscription page; while the member is still
     * loading, the request waits for onMemberLoaded.
     */
    void requestAiSummary() {
        // Silently ignored while a run is active or before the detail has loaded.
        if (aiRunning || videoResp == null) return;
        if (member == null) {
            Toast.makeText(this, "信息加载中，请稍等...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isVip(member)) {
            Toast.makeText(this, "AI 总结为会员功能", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MemberSubscribeActivity.class));
            return;
        }
        // Set before the background step, so repeated taps during the upload are ignored.
        aiRunning = true;
        showLoading("AI 正在分析你的网球视频…");
        // The upload step is queued on the single worker, behind any preview build still running.
        executor.execute(new AISummaryRunnable2(this, 2));
    }

    /**
     * Background: uploads the saved summary video when it is on this device (its URL goes into
     * the request), collects the clip covers, then sends the request on the main thread.
     */
    static void E(AISummaryActivity a) {
        // Runs on the worker thread. The fields written here are read on the main thread in
        // applyList, after runOnUiThread hands control back.
        a.analysisVideoUrl = null;
        String path = a.videoResp.getVideoPath();
        // A path starting with http, which includes https, is sent unchanged without an upload.
        if (path != null && path.startsWith("http")) {
            a.analysisVideoUrl = path;
        } else if (path != null && new File(path).isFile()) {
            File file = new File(path);
            try {
                RequestBody id = RequestBody.create(a.videoId, MediaType.parse("text/plain"));
                MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("video/mp4")));
                // A blocking call, which is allowed here only because this code runs on the worker
                // thread.
                Response<BaseResult<Tuple2<String, String>>> response = a.api.uploadTmpVideo(id, part).execute();
                if (response.body() != null && response.body().ifSuccess() && response.body().getData() != null) {
                    a.analysisVideoUrl = response.body().getData().getT2();
                }
            } catch (Exception e) {
                // An upload failure is logged, and the request goes ahead without an address.
                Logger.e(TAG, "upload summary video failed", e);
            }
        }
        List<String> images = new ArrayList<>();
        if (a.summaryRallies != null) {
            for (SummaryRallyResp rally : a.summaryRallies) {
                // Null or empty covers are skipped, so the list can be shorter than the clip
                // count, or empty.
                if (rally.getCover() != null && !rally.getCover().isEmpty()) images.add(rally.getCover());
            }
        }
        a.runOnUiThread(new AISummaryListRunnable(a, images, 2));
    }

    /** One poll of video/desc; stops at a text, at an error, or after DESC_POLL_MAX polls. */
    static void o(AISummaryActivity a) {
        // A poll that fires after the page closed does nothing and schedules no further poll.
        if (a.isFinishing() || a.isDestroyed()) return;
        a.descPollCount++;
        a.api.getVideoDesc(a.videoId).enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult<String>> call, @NonNull Response<BaseResult<String>> response) {
                BaseResult<String> body = response.body();
                if (body != null && body.ifSuccess() && body.getData() != null && !body.getData().trim().isEmpty()) {
                    // aiRunning is cleared before the text is shown, so a regenerate tap works
                    // right away.
                    a.aiRunning = false;
                    a.mainHandler.post(new AISummaryRunnable2(a, 1));
                    a.showSummaryText(body.getData());
                } else if (body != null && !body.ifSuccess()) {
                    a.onAiFailed(body.getMsg());
                } else if (a.descPollCount < DESC_POLL_MAX) {
                    a.mainHandler.postDelayed(new AISummaryRunnable2(a, 0), DESC_POLL_INTERVAL_MS);
                } else {
                    a.onAiFailed("AI 分析超时，请稍后重试");
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult<String>> call, @NonNull Throwable t) {
                // A single network failure ends the run; the poll is not retried.
                a.onAiFailed("网络异常，获取 AI 总结失败");
            }
        });
    }

    /** Hides the loading overlay and stops its countdown. */
    static void t(AISummaryActivity a) {
        // Only the overlay is hidden; loadingState keeps its visibility for the next showLoading.
        a.loadingOverlay.setVisibility(View.GONE);
        a.mainHandler.removeCallbacksAndMessages(TICK_TOKEN);
    }

    /** Reads the detail again (after an export or an edit). */
    static void D(AISummaryActivity a) {
        // startAi is false, so a reload never starts a new AI request by itself.
        a.loadVideo(false);
    }

    void showLoading(String message) {
        tvLoadingMessage.setText(message);
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingState.setVisibility(View.VISIBLE);
        // Every showLoading restarts the countdown from 60.
        remainingSeconds = ESTIMATED_SECONDS;
        tickEstimatedTime();
    }

    private void tickEstimatedTime() {
        // For example, at 60 it shows 60 s and then 59 one second later. At 0 it shows the
        // finishing text and stops posting, which makes 61 updates in all.
        tvEstimatedTime.setText(remainingSeconds > 0 ? "预计还需 " + remainingSeconds + " 秒" : "即将完成…");
        if (remainingSeconds > 0) {
            remainingSeconds--;
            // The uptime base is the clock Handler uses for postAtTime, so the next tick comes
            // about one second later.
            mainHandler.postAtTime(this::tickEstimatedTime, TICK_TOKEN, android.os.SystemClock.uptimeMillis() + 1000);
        }
    }

    void onAiFailed(String message) {
        // The state is reset before the toast, so the buttons shown below can start a new run.
        aiRunning = false;
        t(this);
        Toast.makeText(this, message != null ? message : "AI 总结失败", Toast.LENGTH_SHORT).show();
        // After a failure both the request button and the regenerate button are shown.
        aiSummaryBtn.setVisibility(View.VISIBLE);
        btnRetryGenerate.setVisibility(View.VISIBLE);
    }

    /**
     * Whenever text exists, the request button hides and the regenerate button shows.
     */
    void showSummaryText(String text) {
        tvSummaryContent.setText(text);
        aiSummaryContainer.setVisibility(View.VISIBLE);
        aiSummaryBtn.setVisibility(View.GONE);
        btnRetryGenerate.setVisibility(View.VISIBLE);
    }

    static WindowInsetsCompat applyWindowInsets(AISummaryActivity a, View content, View v, WindowInsetsCompat insets) {
        // Only the top margin changes, set to the system-bar inset, and content must have margin
        // layout params. The insets are returned unconsumed.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        params.topMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        content.setLayoutParams(params);
        return insets;
    }

    /** An event of the clip's source video that falls inside the clip. */
    static boolean matchesRally(SummaryRallyResp rally, GameEventInfoResp event) {
        // Matches only when the event has a time, the clip has a usable range and both name the
        // same source video; both ends are inclusive. For clip 1000–5000, an event at 5000 matches
        // and one at 5001 does not.
        return event != null && event.getMs() != null && G(rally)
                && Objects.equals(rally.getSourceVideoId(), event.getVideoId())
                && event.getMs() >= rally.getStartMs() && event.getMs() <= rally.getEndMs();
    }

    /** A clip with a usable range. */
    static boolean G(SummaryRallyResp rally) {
        // A null end, or an end not after the start, makes the clip unusable; for example,
        // 3000–3000 is rejected.
        return rally.getStartMs() != null && rally.getEndMs() != null && rally.getEndMs() > rally.getStartMs();
    }
}

/*
 * Plays one match video as a series of rally clips, each a [start, end] millisecond pair in
 * segments, looped in an ExoPlayer through a clipping source. A vertical fling or the
 * round-selection sheet moves to another rally, and the clip editor, mark toggle, delete and
 * export actions all act on the rally at currentSegmentIndex, sending changes through the server
 * API. When an effect is enabled, a 100 ms poll on the shared main-thread handler slows playback
 * to 0.4x around event times loaded from the server, while a second poll drives the seek bar and
 * time labels. onCreate binds views and requests event and video details; the player is built only
 * in checkAndSetVideoUri, before playSegment(0), because playSegment needs both the player and a
 * resolved URI. Other classes reach this state through the package-private accessors and dispatch
 * methods at the end.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ClippingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.SafeDialogFragment;
import com.lanreto.ralvovel.utils.TimeTransformUtil;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoPlayActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    /**
     * Speeds cycled by changePlayRate; index 0 gives 1.0x, and index 6 wraps back to 1.0x through
     * the modulo.
     */
    private static final float[] playRates = new float[]{1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f};
    /**
     * Request code passed to startActivityForResult in toEditEventType; onActivityResult matches
     * it to reload the event list.
     */
    private static final int REQUEST_CODE_EDIT_EVENT = 6710;
    /**
     * Main-thread handler shared by the speed-check and seek-bar loops; onIsPlayingChanged(false)
     * and onDestroy clear every callback on it at once, which stops both loops together.
     */
    Handler handler;
    /**
     * Video length in milliseconds; getMaxTime uses it as the editing bound for the last rally and
     * updateSeekBar caps a rally's end at it.
     */
    long videoDuration;
    private static final String TAG = "VideoPlayActivity";
    /**
     * Static, so it is replaced on every onCreate and shared by all instances; each network call
     * in this class goes through it.
     */
    private static ServerApi serverApi;
    /**
     * Minimum gap between two accepted flings in onFling, measured with System.currentTimeMillis.
     */
    private static final long SCROLL_THROTTLE_MS = 1000;
    private long lastScrollTime = 0;
    private GestureDetector gestureDetector;
    private PlayerView playerView;
    private ExoPlayer player;
    private Uri videoUri;
    private String videoId;
    private VideoResp videoResp;
    private TextView tvRoundInfo;
    private TextView tvRoundTotal;
    private TextView tvTime;
    private TextView tvTotalTime;
    private SeekBar seekBar;
    private ImageButton btnBack;
    private ImageButton btnCancelEdit;
    private LinearLayout bottomControlContainer;
    private Button btnSave;
    private TextView titleView;
    private Button btnShare;
    private LinearLayout editorContainer;
    private VideoSegmentEditor2View editorView;
    private LinearLayout btnPlayPause;
    private LinearLayout btnMark;
    private LinearLayout btnDelete;
    private LinearLayout btnExport, btnClip;
    private TextView playText;
    private ImageButton playIc;
    private ImageButton markStatusIc;
    private ImageButton btnDeleteIc;
    private ImageButton btnExportIc;
    private ImageButton btnClipIc;
    private TextView btnDeleteText;
    private TextView statusText;
    private TextView btnExportText;
    private TextView btnClipText;
    private LinearLayout btnPlayRate;
    private ImageButton btnPlayRateIc;
    private TextView btnPlayRateText;
    private ProgressBar loadingIndicator;
    private ImageButton edit_play_ball_button;
    private ImageButton effect_button;
    private List<GameEventInfoResp> eventList;
    private View seekControlView;

    /**
     * Turns on the slow-motion branch of scheduleSpeedCheck; while false, each tick forces
     * currentPlayRate instead.
     */
    private boolean enableEffect;
    /**
     * Court side filter for setEventMark: an event counts when its courtSide equals this ignoring
     * case, or when this is "ALL"; null matches nothing, so markSet stays empty.
     */
    private String effectEventType;
    ProgressDialogHelper progressDialog
            = new ProgressDialogHelper(this);

    private AudioProcessingHelper audioProcessingHelper;

    /**
     * Replaces the array reference only; currentSegmentIndex is not reset, so callers must keep it
     * inside the new length before playSegment or setPlayRange read from it.
     */
    public void setSegments(long[][] mSegments) {
        this.segments = mSegments;
    }

    /**
     * One row per rally, [startMs, endMs] in full-video milliseconds, read with the same index as
     * videoResp's rally list in saveRallyChange and markRally. Starts empty so length checks work
     * before data arrives.
     */
    private long[][] segments = new long[0][2];
    private int currentSegmentIndex = 0;

    /**
     * Start times, in full-video ms, of the slow windows built by setEventMark; as a set it keeps
     * one window when two events fall in the same 100 ms bucket.
     */
    private Set<Integer> markSet = new HashSet<>();

    /**
     * Active slow window as [start, end) in full-video ms; a start of 0 means no window is active.
     */
    private int[] slowRanger = new int[]{0, 0};
    /**
     * True while the clip editor is open; it blocks flings and the round-selection sheet.
     */
    boolean editing = false;

    /**
     * Rate the speed-check loop applies outside slow windows; changePlayRate only updates this
     * value and the label, and the loop applies it on its next 100 ms tick while playing.
     */
    private float currentPlayRate = 1.0f;
    private int currentPlayRateIndex = 0;
    private View exportMenuView;
    RoundSelectionBottomSheet roundSelectionBottomSheet = RoundSelectionBottomSheet.newInstance();
    /**
     * Re-entrancy guard for callBottomSheet, true only for the duration of one call.
     */
    private boolean callBottom = false;
    /**
     * Stays true from show() until a later main-loop turn, covering the gap before the fragment
     * transaction commits and isAdded turns true.
     */
    private boolean showingRoundSelection = false; // 防止重复拉起回合选择器
    BottomSheetDialog bottomSheetExportVideoDialog;

    /**
     * Skips once the activity is finishing or destroyed, so no dialog opens on a closing window;
     * the duration and marked counts are refreshed each time before the dialog shows.
     */
    private View.OnClickListener callExportMenu = v -> {
        if (!isFinishing() && !isDestroyed()) {
            updateExportMenuParams();
            bottomSheetExportVideoDialog.show();
        }
    };
    /**
     * markRally flips the current rally's favorite and, only after the server confirms, calls
     * changeMarkStatus with the new value.
     */
    private View.OnClickListener markListener = v -> markRally(this::changeMarkStatus);
    /**
     * Asks for confirmation first; only a button reporting isPositiveButton runs deleteRally, and
     * the cancel button just closes the dialog.
     */
    View.OnClickListener deleteListener = v -> SafeDialogFragment.showSafe(this,
            SafeDialogFragment.newInstance("确认删除",
                    "确定要删除这个回合吗？此操作无法撤销。",
                    Arrays.asList(new SafeDialogFragment.DialogButton("取消"),
                            new SafeDialogFragment.DialogButton("删除",
                                    getResources().getColor(android.R.color.holo_red_dark), true)),
                    button -> {
                        if (button.isPositiveButton) {
                            deleteRally();
                        }
                    }), "delete_rally");

    /**
     * Binds views and the gesture detector; it runs before any network callback can fire, since
     * those callbacks read these fields. Click handlers for the bottom controls are attached
     * separately in initButtons.
     */
    private void initView() {
        View root = findViewById(R.id.root_layout);
        titleView = findViewById(R.id.title);
        gestureDetector = new GestureDetector(this, this);
        loadingIndicator = findViewById(R.id.loading_indicator);
        playerView = findViewById(R.id.player_view);
        seekControlView = findViewById(R.id.control_bar);
        seekBar = findViewById(R.id.seekBar);

        btnBack = findViewById(R.id.btn_back);
        btnCancelEdit = findViewById(R.id.btn_cancel_edit);
        tvRoundInfo = findViewById(R.id.tv_round_number);
        tvRoundTotal = findViewById(R.id.tv_round_total);
        tvTime = findViewById(R.id.tv_time);
        tvTotalTime = findViewById(R.id.tv_time_total);
        bottomControlContainer = findViewById(R.id.bottom_control_container);
        btnSave = findViewById(R.id.btn_save);
        btnShare = findViewById(R.id.btn_share);
        editorContainer = findViewById(R.id.editor_container);
        editorView = findViewById(R.id.editor_view);
        playText = findViewById(R.id.btn_play_pause_state);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnMark = findViewById(R.id.btn_mark);
        statusText = findViewById(R.id.mark_status);
        markStatusIc = findViewById(R.id.mark_status_ic);
        btnDelete = findViewById(R.id.btn_delete);
        btnDeleteText = findViewById(R.id.btn_delete_text);
        btnDeleteIc = findViewById(R.id.btn_delete_ic);
        btnExport = findViewById(R.id.btn_export);
        btnExportIc = findViewById(R.id.btn_export_ic);
        btnExportText = findViewById(R.id.btn_export_text);
        btnClip = findViewById(R.id.btn_clip);
        btnClipIc = findViewById(R.id.btn_clip_ic);
        btnClipText = findViewById(R.id.btn_clip_text);
        btnPlayRate = findViewById(R.id.btn_play_rate);
        btnPlayRateIc = findViewById(R.id.btn_play_rate_ic);
        btnPlayRateText = findViewById(R.id.btn_play_rate_state);
        edit_play_ball_button = findViewById(R.id.edit_play_ball_button);
        effect_button = findViewById(R.id.effect_button);

        // 根据系统栏的 insets 调整上下控件的边距
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Reads the bars' insets for the given type mask; the bottom inset goes to both the
            // playback controls and the editor container, so whichever is visible clears the
            // system bar, and the top inset goes to the top bar. The insets are returned
            // unconsumed so children still receive them.
            Insets systemBars = insets.getInsets(519);
            int bottomInset = systemBars.bottom;
            applyBottomMargin(bottomControlContainer, bottomInset);
            applyBottomMargin(editorContainer, bottomInset);
            applyTopMargin(findViewById(R.id.top_ui_container), systemBars.top);
            return insets;
        });

        edit_play_ball_button.setOnClickListener(v -> toEditEventType());
        effect_button.setOnClickListener(v -> openEffectMenu());
    }

    /**
     * Wires each control's container, icon and label to the same action so a tap on any part
     * works. Not called from onCreate; it is reached through dispatchInitButtons.
     */
    private void initButtons() {
        playIc = findViewById(R.id.btn_play_pause_ic);
        playIc.setOnClickListener(v -> playOrPause());
        playText.setOnClickListener(v -> playOrPause());
        btnPlayPause.setOnClickListener(v -> playOrPause());
        btnPlayRate.setOnClickListener(v -> changePlayRate());
        btnPlayRateIc.setOnClickListener(v -> changePlayRate());
        btnPlayRateText.setOnClickListener(v -> changePlayRate());
        statusText.setOnClickListener(markListener);
        btnMark.setOnClickListener(markListener);
        markStatusIc.setOnClickListener(markListener);
        btnClip.setOnClickListener(v -> clip());
        btnClipIc.setOnClickListener(v -> clip());
        btnClipText.setOnClickListener(v -> clip());
        btnDeleteText.setOnClickListener(deleteListener);
        btnDeleteIc.setOnClickListener(deleteListener);
        btnDelete.setOnClickListener(deleteListener);
        btnExport.setOnClickListener(callExportMenu);
        btnExportIc.setOnClickListener(callExportMenu);
        btnExportText.setOnClickListener(callExportMenu);
    }

    /**
     * Ignored until setupPlayer has built the player. Resuming re-reads the rate from the index,
     * and the speed-check loop started by onIsPlayingChanged then applies it.
     */
    private void playOrPause() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            currentPlayRate = playRates[(currentPlayRateIndex % playRates.length)];
            player.play();
        }
    }

    /**
     * Only sends a request when the bounds actually changed; unchanged bounds just put the play
     * range back on the rally. The model object is updated before the server answers, while
     * segments and the playing range change only on a confirmed success.
     */
    private void saveRallyChange(int startMs, int endMs) {
        GameRallyResp gameRallyResp = videoResp.getGameRallies()
                .get(currentSegmentIndex);
        // Unchanged bounds skip the request but still rebuild the clip, which also narrows the
        // player back to the rally after clip() widened it. Example: row [8000, 12000] saved as
        // (8000, 12000) sends nothing.
        if ((segments[currentSegmentIndex][0] == startMs) && (segments[currentSegmentIndex][1] == endMs)) {
            gameRallyResp.setStartMs(startMs);
            gameRallyResp.setEndMs(endMs);
            setPlayRange((int) segments[currentSegmentIndex][0], (int) segments[currentSegmentIndex][1]);
            return;
        }
        gameRallyResp.setStartMs(startMs);
        gameRallyResp.setEndMs(endMs);
        // The request carries the model already updated; segments keep the old bounds until the
        // server answers with data true.
        serverApi.modifyRally(gameRallyResp).enqueue(new Callback<BaseResult<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                if (response.isSuccessful()) {
                    BaseResult<Boolean> resp = response.body();
                    // A body that reports failure, or data false, changes neither segments nor the
                    // play range and shows no toast.
                    if (resp.ifSuccess() && resp.getData()) {
                        Toast.makeText(VideoPlayActivity.this, "保存回合信息成功", Toast.LENGTH_SHORT).show();
                        segments[currentSegmentIndex][0] = startMs;
                        segments[currentSegmentIndex][1] = endMs;
                        // setPlayRange resets the position to the new clip's start, then playback
                        // resumes.
                        setPlayRange(startMs, endMs);
                        player.play();
                    }
                } else {
                    Toast.makeText(VideoPlayActivity.this, "保存回合信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResult<Boolean>> call, Throwable throwable) {
                Toast.makeText(VideoPlayActivity.this, "网络错误:" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void callBottomSheet() {
        // Ignored while editing, while an earlier call is still running, and while its sheet is
        // still being shown.
        if (editing || callBottom || showingRoundSelection) {
            return; // 防止重复拉起
        }

        callBottom = true;
        try {
            // The index is handed to the sheet before the isAdded check, so it is updated even
            // when the sheet is already open.
            roundSelectionBottomSheet.setCurrentIndex(currentSegmentIndex);

            // 若已经展示则跳过（避免重复 add/attach）
            if (roundSelectionBottomSheet.isAdded()) {
                callBottom = false;
                return;
            }

            showingRoundSelection = true;
            roundSelectionBottomSheet.show(getSupportFragmentManager(), "RoundSelectionBottomSheet");
            // Cleared on a later main-loop turn, after the show transaction has had a chance to
            // commit.
            new Handler(Looper.getMainLooper()).post(() -> showingRoundSelection = false);
        } catch (Exception e) {
            // On failure the flag is reset at once so a later tap can retry; finally clears
            // callBottom on every path.
            Logger.e(TAG, "拉起回合选择器: ", e);
            showingRoundSelection = false;
        } finally {
            callBottom = false;
        }
    }

    /**
     * Opens export settings for the given rallies; a null or empty list, or missing video info,
     * ends with a toast and no navigation.
     */
    private void naviToExportSettings(List<GameRallyResp> rallies) {
        // 1. 保护性检查
        if (rallies == null || rallies.isEmpty()) {
            Toast.makeText(this, "当前没有回合可导出", Toast.LENGTH_SHORT).show();
            return;
        }
        if (videoUri == null || videoResp == null) {
            Toast.makeText(this, "视频信息加载中，请稍后再试", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        String uriStr = videoUri.toString();
        // A file URI is sent as its path component; content and http URIs keep their full string
        // form.
        if (uriStr.startsWith("file")) {
            uriStr = videoUri.getPath();
        }

        Intent intent = new Intent(this, ExportSettingsActivity.class);
        intent.putExtra("videoUri", uriStr);
        intent.putExtra("width", videoResp.getVideoWidth());
        // The frame rate is sent as an int, so a fractional rate is truncated, for example 29.97
        // becomes 29.
        intent.putExtra("fps", videoResp.getVideoFps().intValue());
        intent.putExtra("height", videoResp.getVideoHeight());
        intent.putExtra("videoId", videoResp.getVideoId());
        intent.putExtra("videoCover", videoResp.getVideoCover());
        // The rallies travel as one JSON string serialized by Gson.
        intent.putExtra("rallies", new Gson().toJson(rallies));
        startActivity(intent);
    }

    /**
     * Optimistic toggle: the favorite flips locally before the request, and every failure path
     * restores previousFavorite. A null favorite counts as unmarked, so it becomes true.
     */
    private void markRally(Consumer<Boolean> changeMarkCall) {
        // 获取关联后端服务修改
        GameRallyResp gameRallyResp = videoResp.getGameRallies()
                .get(currentSegmentIndex);
        final Boolean previousFavorite = gameRallyResp.getFavorite();
        if ((gameRallyResp.getFavorite() != null) && (
                gameRallyResp.getFavorite())) {
            gameRallyResp.setFavorite(false);
        } else {
            gameRallyResp.setFavorite(true);
        }

        serverApi.modifyRally(gameRallyResp).enqueue(new Callback<BaseResult<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResult<Boolean>> call, Response<BaseResult<Boolean>> response) {
                if (response.isSuccessful()) {
                    BaseResult<Boolean> resp = response.body();
                    if (resp.ifSuccess()) {
                        if (resp.getData()) {
                            // Sets the app-wide refresh flag, then updates this screen's mark icon
                            // and label with the new value.
                            TennisApp.refreshDetail = true;
                            changeMarkCall.accept(gameRallyResp.getFavorite());
                            return;
                        }
                    }
                    // Reached when the server answers without confirming; the flag is restored
                    // quietly, without a toast.
                    gameRallyResp.setFavorite(previousFavorite);
                } else {
                    gameRallyResp.setFavorite(previousFavorite);
                    Toast.makeText(VideoPlayActivity.this, "标记失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResult<Boolean>> call, Throwable throwable) {
                gameRallyResp.setFavorite(previousFavorite);
                Toast.makeText(VideoPlayActivity.this, "网络错误:" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the id of the rally at currentSegmentIndex; DeleteRallyCallback is given this activity
     * to act on the result.
     */
    private void deleteRally() {
        // 获取关联后端服务修改
        serverApi.deleteRally(videoResp.getGameRallies()
                .get(currentSegmentIndex).getId()).enqueue(new DeleteRallyCallback(this));
    }

    /**
     * The index grows without wrapping and the modulo maps it into playRates, so after six taps
     * index 6 gives 1.0x again. The label shows the float as text, for example "1.2x".
     */
    void changePlayRate() {
        if (player == null) return;
        currentPlayRateIndex++;
        currentPlayRate = playRates[(currentPlayRateIndex % playRates.length)];
        btnPlayRateText.setText(currentPlayRate + "x");
    }

    /**
     * Only the icon tint and label change; the favorite value itself lives on the rally model.
     */
    private void changeMarkStatus(boolean mark) {
        if (mark) {
            markStatusIc.setColorFilter(Color.parseColor("#FA891F"));
            statusText.setTextColor(Color.parseColor("#FA891F"));
            statusText.setText("已标记");
        } else {
            markStatusIc.setColorFilter(Color.parseColor("#FFFFFF"));
            statusText.setTextColor(Color.parseColor("#FFFFFF"));
            statusText.setText("标记");
        }
    }

    /**
     * The cast requires MarginLayoutParams; a null view is skipped because the top container is
     * looked up by id on each inset pass.
     */
    private void applyTopMargin(View target, int topInset) {
        if (target == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.topMargin = topInset;
        target.setLayoutParams(params);
    }

    private void applyBottomMargin(View target, int bottomInset) {
        if (target == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.bottomMargin = bottomInset;
        target.setLayoutParams(params);
    }

    @UnstableApi
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on hardware acceleration for this window before the content view is set.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        setContentView(R.layout.activity_video_play);
        // The API client must exist before AudioProcessingHelper, which takes it, and before the
        // two requests below.
        serverApi = RetrofitClient.getClient()
                .create(ServerApi.class);
        audioProcessingHelper = new AudioProcessingHelper(this, serverApi);
        handler = new Handler(Looper.getMainLooper());

        // Views are bound before either request is sent, since their callbacks write to them.
        initView();
        videoId = getIntent().getStringExtra("videoId");

        // The empty callback means only setEventMark runs on success; markSet still stays empty
        // until an effect type is chosen.
        getEventList(videoId, v -> {
        });

        // 视频详情获取
        serverApi.getVideoDetail(videoId).enqueue(new VideoInfoCallback(this));
    }


    /**
     * Called once from setupPlayer. Starting playback starts both 100 ms loops, and any stop
     * clears every callback on the shared handler.
     */
    private void handleVideoOrientation() {
        // 监听视频播放状态
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    scheduleSpeedCheck();
                    updateSeekBar();
                } else {
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // Stores the decoded frame size so the layout step can skip while it is still
                // unknown (0).
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                adjustPlayerLayoutForVideoOrientation();
            }
        });
    }

    /**
     * Re-posts itself every 100 ms until the handler is cleared.
     */
    private void scheduleSpeedCheck() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (enableEffect) {
                    if ((player != null) && player.isPlaying()) {
                        // 命中击球点时，降低播放速度为 0.4
                        long position = player.getCurrentPosition() + segments[currentSegmentIndex][0];
                        if (slowRanger[0] != 0) {
                            // Leaving the window either way restores the chosen rate and clears
                            // it, so a later tick can enter a new window.
                            if ((position < slowRanger[0]) || (position > slowRanger[1])) {
                                // 恢复倍速
                                slowRanger[0] = 0;
                                slowRanger[1] = 0;
                                PlaybackParameters parameters = new PlaybackParameters(currentPlayRate);
                                player.setPlaybackParameters(parameters);
                            }
                        } else {
                            // Finds a mark whose 1 s window contains the position, so a poll that
                            // skips a 100 ms bucket still catches the mark.
                            Integer start = null;
                            // Example: an event at 5234 ms gives mark 4300 and window [4300,
                            // 5300), so position 4810 matches and plays at 0.4x until 5300.
                            for (int mark : markSet) {
                                if ((mark <= position) && (position < mark + 1000)) {
                                    start = mark;
                                    break;
                                }
                            }
                            if (start != null) {
                                slowRanger[0] = start;
                                slowRanger[1] = start + 1000;
                                PlaybackParameters parameters = new PlaybackParameters(0.4f);
                                player.setPlaybackParameters(parameters);
                            } else {
                                // Outside any window each tick reapplies currentPlayRate, which is
                                // how changePlayRate takes effect.
                                player.setPlaybackParameters(new PlaybackParameters(currentPlayRate));
                            }
                        }
                    }
                } else {
                    // 恢复倍速
                    slowRanger[0] = 0;
                    slowRanger[1] = 0;
                    PlaybackParameters parameters = new PlaybackParameters(currentPlayRate);
                    // With effects off every tick reapplies currentPlayRate, which also drops a
                    // 0.4x rate left over when cancelEffect ran inside a window.
                    player.setPlaybackParameters(parameters);
                }
                // 每 100ms 检查一次
                handler.postDelayed(this, 100);
            }
        });
    }

    /**
     * Re-posts itself every 100 ms while segments exist; with no segments the chain stops until
     * playback restarts it.
     */
    private void updateSeekBar() {
        handler.postDelayed(() -> {
            if (player != null && player.isPlaying()) {
                if (segments.length == 0) {
                    return;
                }
                // The rally end is capped at videoDuration and the length is measured from the
                // rally start.
                long duration = Math.min(videoDuration, segments[currentSegmentIndex][1]) - segments[currentSegmentIndex][0];
                long position = player.getCurrentPosition();
                // Progress is in thousandths of the rally. Example: rally [12000, 20000] at
                // position 2000 gives an 8000 ms length and progress 250; the labels show 20000
                // and 14000 formatted.
                int progress = (int) (position * 1.0 / duration * 1000.0);
                // The runnable already runs on the main looper, where runOnUiThread executes the
                // update at once.
                runOnUiThread(() -> {
                    seekBar.setProgress(progress);
                    tvTotalTime.setText(TimeTransformUtil.formatMs((int) (segments[currentSegmentIndex][0] + duration)));
                    tvTime.setText(TimeTransformUtil.formatMs((int) (segments[currentSegmentIndex][0] + position)));
                });
            }
            updateSeekBar();
        }, 100);
    }

    /**
     * Does nothing until loadExportMenu has inflated exportMenuView.
     */
    private void updateExportMenuParams() {
        if (exportMenuView == null) return;

        int durationSeconds = 0;
        if (segments != null && segments.length > 0 && currentSegmentIndex >= 0 && currentSegmentIndex < segments.length) {
            long start = segments[currentSegmentIndex][0];
            long end = segments[currentSegmentIndex][1];
            // Whole seconds, truncated: 8500 ms shows as 8. An out-of-range index leaves 0.
            durationSeconds = (int) ((end - start) / 1000L);
        }

        TextView durationView = exportMenuView.findViewById(R.id.tv_current_round_duration);
        if (durationView != null) {
            durationView.setText(getString(R.string.export_menu_duration_format, durationSeconds));
        }

        // Counts marked rallies over the whole video, with a null favorite counting as unmarked.
        int markedCount = 0;
        if (videoResp != null && videoResp.getGameRallies() != null) {
            for (GameRallyResp rally : videoResp.getGameRallies()) {
                if (rally.getFavorite() != null && rally.getFavorite()) {
                    markedCount++;
                }
            }
        }

        TextView markedView = exportMenuView.findViewById(R.id.tv_marked_rounds_count);
        if (markedView != null) {
            markedView.setText(getString(R.string.export_menu_marked_format, markedCount));
        }
    }

    /**
     * Earliest start allowed in the editor: the end of the previous rally, or 0 for the first.
     * With rows [[0,5000],[8000,12000],[15000,20000]] and index 1, it is 5000.
     */
    private long getMinTime() {
        if (currentSegmentIndex == 0) {
            return 0;
        } else {
            return segments[currentSegmentIndex - 1][1];
        }
    }

    /**
     * Latest end allowed: the start of the next rally, or videoDuration for the last. With the
     * rows above and index 1 it is 15000, so an edit cannot overlap a neighbour.
     */
    private long getMaxTime() {
        if (currentSegmentIndex == segments.length - 1) {
            return videoDuration;
        } else {
            return segments[currentSegmentIndex + 1][0];
        }
    }

    /**
     * Enters edit mode: playback controls hide and the editor shows. The editor is given the
     * rally's current bounds plus the neighbour limits from getMinTime and getMaxTime.
     */
    void clip() {
        if (player == null) return;
        // Set first so flings and the round sheet are ignored during the edit.
        editing = true;
        player.pause();

        findViewById(R.id.effect_area).setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        btnClip.setVisibility(View.GONE);
        btnCancelEdit.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.GONE);
        bottomControlContainer.setVisibility(View.GONE);
        seekControlView.setVisibility(View.GONE);
        editorContainer.setVisibility(View.VISIBLE);

        long minTime = getMinTime();
        long maxTime = getMaxTime();
        // Widens the playing clip to the whole gap between neighbours; saveRallyChange later
        // narrows it back to the rally.
        setPlayRange((int) minTime, (int) maxTime);
        editorView.init(player, segments[currentSegmentIndex][0], segments[currentSegmentIndex][1], minTime,
                maxTime);
    }

    /**
     * Loads the video's events and rebuilds markSet; the callback runs only after a successful,
     * success-flagged response, and failures only show a toast, leaving eventList and markSet as
     * they were.
     */
    private void getEventList(String videoId, Consumer<Void> callback) {
        serverApi.videoEventList(videoId, true).enqueue(new Callback<BaseResult<List<GameEventInfoResp>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<GameEventInfoResp>>> call, Response<BaseResult<List<GameEventInfoResp>>> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(VideoPlayActivity.this, "请求失败：" + response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }

                BaseResult<List<GameEventInfoResp>> baseResult = response.body();
                if (!baseResult.ifSuccess()) {
                    Toast.makeText(VideoPlayActivity.this, "特效信息获取失败：" + baseResult.getMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (baseResult.getData() == null) {
                    // A null list is stored as empty, so later code and the JSON sent to the
                    // marker screen see an empty array rather than null.
                    eventList = new ArrayList<>();
                } else {
                    eventList = baseResult.getData();
                }
                setEventMark();
                if (callback != null) {
                    callback.accept(null);
                }
            }

            @Override
            public void onFailure(Call<BaseResult<List<GameEventInfoResp>>> call, Throwable t) {
                Logger.w(TAG, "请求失败", t);
                Toast.makeText(VideoPlayActivity.this, "请求失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clearing first means a change of effectEventType drops the previous side's windows before
     * the new ones are added.
     */
    private void setEventMark() {
        markSet.clear();
        if (eventList == null) {
            return;
        }
        for (int i = 0; i < eventList.size(); i++) {
            GameEventInfoResp eventInfo = eventList.get(i);
            if (eventInfo.getCourtSide() == null) {
                // Events without a side are treated as FAR, and the default is written back into
                // the event object.
                eventInfo.setCourtSide("FAR");
            }

            if (eventInfo.getCourtSide()
                    .equalsIgnoreCase(effectEventType) || "ALL".equalsIgnoreCase(effectEventType)) {
                // Rounds the event time down to 100 ms and starts the window 900 ms earlier.
                // Example: 5234 gives 5200, then 4300; the 1000 ms window ends at 5300, 100 ms
                // past the rounded hit. An event under 900 ms gives a negative start.
                markSet.add((eventInfo.getMs() / 100) * 100 - 900);
            }
        }
    }

    /**
     * Builds the player with a small buffer and attaches both listeners; it must run before
     * playSegment or setPlayRange, which use player directly.
     */
    @UnstableApi
    private void setupPlayer() {
        // 初始化播放器
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        3_000,  // 最小缓冲时长(3秒)
                        10_000,  // 最大缓冲时长(10秒)
                        1_000,   // 开始播放所需缓冲(1秒)
                        2_000     // 重新缓冲后播放所需缓冲(2秒)
                )
                .build();
        // Built only here; release sets it back to null, which the guarded methods check.
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);

        // Registered before the listener below; both receive each isPlaying change.
        handleVideoOrientation();

        // 监听视频播放状态
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // 播放状态变化
                playIc.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The indicator shown by playSegment is hidden on ready, on end and on error.
                if (state == Player.STATE_READY) {
                    hideLoadingIndicator();
                } else if (state == Player.STATE_ENDED) {
                    hideLoadingIndicator();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.e(TAG, "Playback error: " + error.getMessage(), error);
                Toast.makeText(VideoPlayActivity.this, "播放错误: " + error.getMessage(), Toast.LENGTH_LONG)
                        .show();
                hideLoadingIndicator();
            }
        });
    }

    private void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    private void showLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the given activity for a video id with noticeBak set to true; used once AI detection
     * finishes.
     */
    private void navigateToDetail(Activity activity, Class<?> detailActivityClass, String videoId) {
        Intent intent = new Intent(activity, detailActivityClass);

        // 传递必要的数据
        intent.putExtra("videoId", videoId);
        intent.putExtra("noticeBak", true);

        // 启动 Activity
        activity.startActivity(intent);
    }

    /**
     * Pauses first through playOrPause, then either offers detection or opens the effect sheet.
     */
    void openEffectMenu() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if ((player != null) && player.isPlaying()) {
            playOrPause();
        }

        if (videoResp == null) {
            Toast.makeText(this, "视频信息加载中，请稍后再试", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // 判断是否存在特效文件
        if (("record".equalsIgnoreCase(videoResp.getVideoSource())) && (TextUtils.isEmpty(videoResp.getDetectFile()))) {
            audioAnalysis();
            return;
        }

        EffectOptionBottomSheet bottomSheet = new EffectOptionBottomSheet();
        // The listener is given this activity; the accessors at the end of the class are how it
        // can change effect state.
        bottomSheet.setOnEffectClickListener(new EffectSheetListener(this));

        try {
            bottomSheet.show(getSupportFragmentManager(), "EFFECT_OPTION");
        } catch (IllegalStateException e) {
            Logger.e("VideoDetailActivity", "无法显示备份提醒对话框", e);
        }
    }

    /**
     * Asks before starting detection; processVideoEnhanced reports progress, success and error
     * through three callbacks, each moved to the UI thread before touching progressDialog.
     */
    private void audioAnalysis() {
        new AlertDialog.Builder(this)
                .setTitle("不能进行特效处理")
                .setMessage("暂未检测到击球信息，因此不能使用特效功能。您可以点此进行AI击球识别，完成后可使用特效等功能。")
                .setPositiveButton("确定"
                        , (dialog, which) -> audioProcessingHelper.processVideoEnhanced(videoId, videoUri,
                                (progress, stage, message) -> runOnUiThread(
                                        () -> runOnUiThread(() -> progressDialog.updateProgress(progress, stage, message))),
                                (detectedVideoId, result) -> runOnUiThread(
                                        () -> progressDialog.showSuccess("AI检测击球成功", ignored -> {
                                            // On success the detail screen opens for the returned
                                            // video id and this screen closes.
                                            navigateToDetail(this, VideoDetailActivity.class, detectedVideoId);
                                            finish();
                                        })),
                                error -> runOnUiThread(() -> {
                                    progressDialog.showError("AI检测击球失败: " + error);
                                    // Errors are also logged with the OS release, brand, model,
                                    // SDK level and app version.
                                    EventLogUtil.log(new EventLog("ENHANCE_PROCESS_ERROR", error, Build.VERSION.RELEASE,
                                            Build.BRAND, Build.MODEL, "SDK:" + Build.VERSION.SDK_INT, TennisApp.version));
                                }))
                )
                .setNegativeButton("取消"
                        , (dialog, which) -> dialog.dismiss()
                )
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Color.parseColor("#FF0000"));
    }

    /**
     * With effects off the next speed-check tick restores currentPlayRate, and a null type makes
     * any later setEventMark produce no marks.
     */
    private void cancelEffect() {
        findViewById(R.id.clean_slow).setVisibility(View.GONE);
        enableEffect = false;
        effectEventType = null;
        effect_button.setImageTintList(null);
    }

    /**
     * Makes index current, updates the round label and mark state, and loops that rally; it needs
     * setupPlayer to have built the player.
     */
    private void playSegment(int index) {
        if (videoUri == null) {
            Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingIndicator();
        Logger.i(TAG, "Swiped to video segment: " + currentSegmentIndex);
        // Out-of-range indices return here, which also covers onFling wrapping against an empty
        // segments array.
        if (index < 0 || index >= segments.length) {
            return; // 无效索引
        }
        currentSegmentIndex = index;
        // With no rallies the label shows 0; otherwise it is 1-based.
        if ((videoResp.getGameRallies() == null) || videoResp.getGameRallies().isEmpty()) {
            tvRoundInfo.setText(String.valueOf(0));
        } else {
            tvRoundInfo.setText(String.valueOf(currentSegmentIndex + 1));
            GameRallyResp gameRallyResp = videoResp.getGameRallies().get(index);
            changeMarkStatus(gameRallyResp.getFavorite() != null && gameRallyResp.getFavorite());
        }
        // 获取片段时间
        long startTime = segments[index][0];
        // The response's duration is in seconds as a string; "95.5" becomes 95500 ms and caps the
        // rally end.
        long endTime = Math.min((long) (Float.parseFloat(videoResp.getVideoDuration()) * 1000), segments[index][1]);

        // Only a toast: playback continues and setPlayRange stretches the range to one second.
        if (endTime <= startTime) {
            Toast.makeText(this, "Invalid segment times", Toast.LENGTH_SHORT).show();
        }
        ((TextView) findViewById(R.id.duration_text)).setText("共" + ((endTime - startTime) / 1000) + "s");
        // setPlayRange resets the position to the clip start, and play() starts the loop.
        setPlayRange((int) startTime, (int) endTime);
        player.play();
    }

    /**
     * Builds a fresh clipped source on every call, from full-video ms. Example: (-200, -100)
     * becomes (0, 1000), and (5000, 5000) becomes (5000, 6000).
     */
    private void setPlayRange(int startTime, int endTime) {
        startTime = startTime < 0 ? 0 : startTime;
        endTime = endTime <= startTime ? startTime + 1000 : endTime;
        final MediaItem mediaItem = MediaItem.fromUri(videoUri);

        DefaultDataSource.Factory factory = new DefaultDataSource.Factory(this);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).setContinueLoadingCheckIntervalBytes(1024 * 256)  // 256KB 检查间隔
                .createMediaSource(mediaItem);

        // ClippingMediaSource takes microseconds, hence the factor 1000; the long multiply keeps
        // times past about 35 minutes from overflowing an int.
        ClippingMediaSource clippingMediaSource = new ClippingMediaSource(mediaSource, startTime * 1000L, endTime * 1000L);

        ((TextView) findViewById(R.id.duration_text)).setText("共" + ((endTime - startTime) / 1000) + "s");
        // Repeat-all over a single clip loops the rally.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);

        // true resets the position, so playback starts at the clip start.
        player.setMediaSource(clippingMediaSource, true);
        player.prepare();
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((player != null) && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Clears the polling loops before releasing, so no queued tick reaches the player after
     * release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        release();
    }

    /**
     * Pauses, releases and drops the player, so the null-guarded methods then do nothing; the
     * round sheet's cache is cleared too.
     */
    private void release() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            player.release();
            player = null;
        }

        if (roundSelectionBottomSheet != null) {
            roundSelectionBottomSheet.clearAllCache();
        }
    }

    /**
     * Opening the stream is only a probe: a readable local file or content URI plays locally,
     * while any exception, such as a missing file or a revoked permission, falls back to a cloud
     * URL when the upload status is UPLOADED.
     */
    @UnstableApi
    private void checkAndSetVideoUri() {
        String videoPath = videoResp.getVideoPath();
        Uri uri = videoPath.startsWith("content://") ? Uri.parse(videoPath) : Uri.fromFile(new File(videoPath));

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            Toast.makeText(this, "正在加载本地视频", Toast.LENGTH_SHORT).show();
            titleView.setText("本地播放");
            // The URI is set before setRoundData and setupPlayer, and the player exists before
            // playSegment(0), which needs both.
            setVideoUri(videoResp.getVideoPath());
            roundSelectionBottomSheet.setRoundData(this, videoResp.getGameRallies(), videoUri, videoResp.getVideoCover(),
                    index -> playSegment(index), R.drawable.ic_mark);
            setupPlayer();
            playSegment(0);
        } catch (Exception e) {
            Logger.w("VideoDetailActivity", "SecurityException:" + videoPath, e);
            if ("UPLOADED".equals(videoResp.getVideoUploadStatus())) {
                titleView.setText("云播放");
                getRemotePlayUrl(videoResp.getVideoId(), false, remoteUrl -> {
                    if (remoteUrl != null && !remoteUrl.isEmpty()) {
                        Toast.makeText(this, "正在加载云端视频", Toast.LENGTH_SHORT).show();
                        // The remote URL replaces the stored path, and setVideoUri parses it as an
                        // http or content URI.
                        videoResp.setVideoPath(remoteUrl);
                        setVideoUri(videoResp.getVideoPath());
                        roundSelectionBottomSheet.setRoundData(this, videoResp.getGameRallies(), videoUri,
                                videoResp.getVideoCover(), index -> playSegment(index), R.drawable.ic_mark);
                        setupPlayer();
                        playSegment(0);
                        return;
                    }
                    // A null or empty URL, which is what any failed request delivers, ends here.
                    Toast.makeText(this, "获取云端视频文件失败", Toast.LENGTH_LONG).show();
                });
            } else {
                Toast.makeText(VideoPlayActivity.this, "获取本地视频文件失败", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Calls the consumer exactly once: with the data on a successful, success-flagged response,
     * otherwise with null.
     */
    private void getRemotePlayUrl(String videoId, boolean isZip, Consumer<String> consumer) {
        serverApi.getRemoteVideoUrl(videoId, isZip)
                .enqueue(new Callback<BaseResult<String>>() {
                    @Override
                    public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body()
                                .ifSuccess()) {
                            consumer.accept(response.body()
                                    .getData());
                        } else {
                            Logger.w("VideoDetailActivity", "getRemoteVideoUrl error:" + videoId + ", " + (response.body() != null ? response.body()
                                    .getMsg() : "response null"));
                            consumer.accept(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                        Logger.w("VideoDetailActivity", "getRemoteVideoUrl network error:" + videoId, t);
                        consumer.accept(null);
                    }
                });
    }

    public void setVideoUri(String remoteVideoUrl) {
        if (remoteVideoUrl.startsWith("content://") || remoteVideoUrl.startsWith("http")) {
            this.videoUri = Uri.parse(remoteVideoUrl);
        } else {
            this.videoUri = Uri.fromFile(new File(remoteVideoUrl));
        }
    }

    //******************* gesture deal************
    // 实现手势监听器
    @Override
    public boolean onDown(@NonNull MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
        // Consumed but ignored during editing, so a swipe cannot change rally mid-edit.
        if (editing) return true;

        long currentTime = System.currentTimeMillis();
        // Flings within one second of the last accepted one are dropped.
        if (currentTime - lastScrollTime < SCROLL_THROTTLE_MS) {
            return true; // 减速处理，跳过本次操作
        } else if (Math.abs(velocityY) > Math.abs(velocityX) // 判定为垂直滑动
        ) {
            // 自定义速度阈值
            float SCROLL_VELOCITY_THRESHOLD = 1000;
            // A negative velocityY is an upward swipe: next rally, wrapping from the last to the
            // first. Either direction needs more than 1000 pixels per second.
            if (velocityY < -SCROLL_VELOCITY_THRESHOLD) { // 上滑加载下一段
                currentSegmentIndex++;
                if (currentSegmentIndex >= segments.length) {
                    currentSegmentIndex = 0;
                }
                lastScrollTime = currentTime;
                playSegment(currentSegmentIndex);
            } else if (velocityY > SCROLL_VELOCITY_THRESHOLD) { // 下滑加载上一段
                // A downward swipe goes back, wrapping from the first rally to the last.
                currentSegmentIndex--;
                if (currentSegmentIndex < 0) {
                    currentSegmentIndex = segments.length - 1;
                }
                playSegment(currentSegmentIndex);
                lastScrollTime = currentTime;
            }
        }
        return true;
    }

    /**
     * Scrolls are reported as handled but change nothing; only flings switch rallies.
     */
    @Override
    public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(@NonNull MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(@NonNull MotionEvent motionEvent) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Touches not consumed by child views reach the detector here, and its result tells the
     * framework whether the event was handled.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return gestureDetector.onTouchEvent(event); // 交由手势检测器处理

    }

    /**
     * Last decoded frame size from onVideoSizeChanged; 0 until the first report.
     */
    private int videoWidth = 0, videoHeight = 0;

    /**
     * Whatever the aspect, the player view fills its parent and is centred; the size only decides
     * whether this runs.
     */
    private void adjustPlayerLayoutForVideoOrientation() {
        if (videoWidth <= 0 || videoHeight <= 0) return;

        PlayerView playerView = findViewById(R.id.player_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

        // 强制占满屏幕
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        playerView.setLayoutParams(params);
    }

    /**
     * Any return from the marker screen reloads events, whatever the result code, so new marks
     * apply on the next speed-check tick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 从编辑界面返回，刷新标记与事件数据
        if (requestCode == REQUEST_CODE_EDIT_EVENT) {
            getEventList(videoId, v -> {
            });
        }
    }

    /**
     * Pauses, checks the same detection requirement as openEffectMenu, then passes the video,
     * segments, events and current index as JSON to the marker screen.
     */
    void toEditEventType() {
        if ((player != null) && player.isPlaying()) {
            player.pause();
        }

        if (videoResp == null) {
            Toast.makeText(this, "视频信息加载中，请稍后再试", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // 判断是否存在特效文件
        if (("record".equalsIgnoreCase(videoResp.getVideoSource())) && (TextUtils.isEmpty(videoResp.getDetectFile()))) {
            audioAnalysis();
            return;
        }

        if (videoUri == null) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        Gson gson = new Gson();
        String uriStr = videoUri.toString();
        if (uriStr.startsWith("file")) {
            uriStr = videoUri.getPath();
        }

        Intent intent = new Intent(this, VideoSlowMarkerActivity.class);
        intent.putExtra("videoUri", uriStr);
        intent.putExtra("videoResp", gson.toJson(videoResp));
        // segments serialize as a JSON array of [start, end] pairs.
        intent.putExtra("segments", gson.toJson(segments));
        intent.putExtra("eventList", gson.toJson(eventList));
        intent.putExtra("currentSegmentIndex", currentSegmentIndex);
        // The request code makes onActivityResult reload the event list on return.
        startActivityForResult(intent, REQUEST_CODE_EDIT_EVENT);
    }

    /**
     * Builds the export sheet and keeps its view in exportMenuView so updateExportMenuParams can
     * fill it; each export action pauses, closes the sheet and calls naviToExportSettings.
     */
    public BottomSheetDialog loadExportMenu(Context ctx) {
        BottomSheetDialog exportMenuDialog = new BottomSheetDialog(ctx);
        exportMenuView = LayoutInflater.from(ctx).inflate(R.layout.export_video_menu, null);
        exportMenuDialog.setContentView(exportMenuView);

        Window exportWindow = exportMenuDialog.getWindow();
        if (exportWindow != null) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
            // content.
            exportWindow.setLayout(-1, -2);
        }

        // Action 1：关闭（取消）
        exportMenuView.findViewById(R.id.btn_export_menu_close).setOnClickListener(v -> exportMenuDialog.dismiss());
        exportMenuView.findViewById(R.id.export_rally).setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            List<GameRallyResp> gameRallies = videoResp != null ? videoResp.getGameRallies() : null;
            // The current index is checked against the list here; an empty list or an out-of-range
            // index shows the toast instead.
            if (gameRallies != null && !gameRallies.isEmpty()
                    && currentSegmentIndex >= 0 && currentSegmentIndex < gameRallies.size()) {
                player.pause();
                exportMenuDialog.dismiss();
                naviToExportSettings(Collections.singletonList(gameRallies.get(currentSegmentIndex)));
                return;
            }
            Toast.makeText(this, "当前没有回合可导出", Toast.LENGTH_SHORT).show();
        });
        exportMenuView.findViewById(R.id.export_mark_rally).setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            player.pause();
            exportMenuDialog.dismiss();
            // Only favorites that are non-null and true are exported; an empty result gets the
            // toast from naviToExportSettings.
            naviToExportSettings(videoResp.getGameRallies() == null ? null
                    : videoResp.getGameRallies().stream()
                    .filter(rally -> rally.getFavorite() != null && rally.getFavorite())
                    .collect(Collectors.toList()));
        });
        exportMenuView.findViewById(R.id.export_all_rally).setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            player.pause();
            exportMenuDialog.dismiss();
            // The whole list is passed as is; null or empty is handled by naviToExportSettings.
            naviToExportSettings(videoResp.getGameRallies());
        });
        exportMenuView.findViewById(R.id.tv_cancel_export).setOnClickListener(v -> exportMenuDialog.dismiss());
        return exportMenuDialog;
    }

    // Accessors for VideoInfoCallback, DeleteRallyCallback, SegmentSeekListener and EffectSheetListener.
    VideoResp getVideoResp() { return videoResp; }
    /**
     * Replaces the model that the mark, delete, save and export actions index into with
     * currentSegmentIndex.
     */
    void setVideoResp(VideoResp videoResp) { this.videoResp = videoResp; }
    ExoPlayer getPlayer() { return player; }
    /**
     * Returns the live array, so writes through it change what the player and editor read.
     */
    long[][] getSegments() { return segments; }
    int getCurrentSegmentIndex() { return currentSegmentIndex; }
    /**
     * Only sets the index; nothing replays until playSegment runs.
     */
    void resetSegmentIndex() { currentSegmentIndex = 0; }
    TextView getTvRoundInfo() { return tvRoundInfo; }
    TextView getTvRoundTotal() { return tvRoundTotal; }
    Button getBtnSave() { return btnSave; }
    Button getBtnShare() { return btnShare; }
    LinearLayout getBtnClip() { return btnClip; }
    ImageButton getBtnBack() { return btnBack; }
    ImageButton getBtnCancelEdit() { return btnCancelEdit; }
    LinearLayout getBottomControlContainer() { return bottomControlContainer; }
    LinearLayout getEditorContainer() { return editorContainer; }
    VideoSegmentEditor2View getEditorView() { return editorView; }
    View getSeekControlView() { return seekControlView; }
    SeekBar getSeekBar() { return seekBar; }
    View.OnClickListener getCallExportMenu() { return callExportMenu; }
    String getEffectEventType() { return effectEventType; }
    void setEffectEventType(String effectEventType) { this.effectEventType = effectEventType; }
    /**
     * Only turns effects on; effectEventType and markSet must also be set through the other
     * accessors before any slowdown occurs.
     */
    void enableEffectMode() { enableEffect = true; }
    void dispatchSetEventMark() { setEventMark(); }
    void dispatchCancelEffect() { cancelEffect(); }
    void dispatchPlayOrPause() { playOrPause(); }
    void dispatchPlaySegment(int index) { playSegment(index); }
    void dispatchSetPlayRange(int startTime, int endTime) { setPlayRange(startTime, endTime); }
    void dispatchSaveRallyChange(int startMs, int endMs) { saveRallyChange(startMs, endMs); }
    /**
     * Goes through callBottomSheet's guards, so calls while editing or while a sheet is opening
     * are ignored.
     */
    void dispatchOpenRoundSelection() { callBottomSheet(); }
    void dispatchInitButtons() { initButtons(); }
    @UnstableApi
    void dispatchCheckVideoUri() { checkAndSetVideoUri(); }
}

/*
 * Previews a highlight video before export. The page reads the video path, highlight type and clip
 * JSON from the launching Intent. A single worker thread draws a watermark bitmap from the cached
 * user's avatar and nickname and asks SegmentedVideoExportHelper to build a Media3 Composition.
 * That result is posted back to the main thread, where setupPlayer plays it with a
 * CompositionPlayer. The button handlers, the player listener and the lifecycle callbacks share
 * the player, the pausedByUser and playbackErrorOccurred flags, and one pending auto-play task.
 * The call order is onCreate, loadAndPlayComposition, buildAndPostComposition,
 * onCompositionLoaded, setupPlayer, and the player is released in onDestroy.
 */
package com.lanreto.ralvovel.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.CompositionPlayer;
import androidx.media3.ui.PlayerView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.utils.ImageCompositionHelper;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import app.session.UserCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 精华预览页
 * 
 * 用于在导出前预览合成后的精华视频效果
 */
public class HighlightPreviewActivity extends AppCompatActivity {
    
    // Intent参数
    public static final String EXTRA_VIDEO_ID = "videoId";
    /**
     * openExportPage forwards the same four values under these same keys.
     */
    public static final String EXTRA_VIDEO_PATH = "videoPath";
    public static final String EXTRA_HIGHLIGHT_TYPE = "highlightType";
    public static final String EXTRA_CLIP_DATA_JSON = "clipDataJson";
    
    // UI
    private PlayerView playerView;
    private ProgressBar loadingIndicator;
    private TextView toolbarTitle;
    private SeekBar seekBar;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private View btnPlayPause;
    private View btnExport;

    /**
     * The progress loop, the deferred auto-play and the build results are all posted to the main
     * looper, so the player and the views are only touched from that thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, composition builds run one at a time. onDestroy shuts it down, which
     * lets a build already running finish without starting new ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private CompositionPlayer compositionPlayer;
    private SegmentedVideoExportHelper exportHelper;
    private Runnable delayedAutoPlayRunnable;
    // Set when the user pauses with the play/pause button and cleared when they play, so the
    // delayed auto-play does not resume playback against their pause.
    private boolean pausedByUser;

    /**
     * Refreshes the time label and seek bar, then reposts itself every 200 ms. The loop ends on
     * its own once compositionPlayer becomes null, as it does in onDestroy or after a failed
     * setComposition.
     */
    private final Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (compositionPlayer != null && tvCurrentTime != null && seekBar != null) {
                long currentPos = compositionPlayer.getCurrentPosition();
                long duration = compositionPlayer.getDuration();
                tvCurrentTime.setText(TimeTransformUtil.formatMs((int) currentPos));
                if (duration > 0) {
                    // The seek bar runs from 0 to 1000 (set on READY). For example, 30000 ms into
                    // a 120000 ms video gives 30000*1000/120000 = 250. Multiplying in long before
                    // dividing keeps the precision. When the duration is zero or negative, the bar
                    // is left as it is.
                    int progress = (int) (currentPos * 1000L / duration);
                    if (seekBar.getProgress() != progress) {
                        seekBar.setProgress(progress);
                    }
                }
                
                mainHandler.postDelayed(this, 200);
            }
        }
    };
    
    private String videoId;
    private String videoPath;
    private String highlightType;
    private String clipDataJson;
    /**
     * Set by onPlayerError and cleared whenever the player is prepared again. While it is set, the
     * deferred auto-play does nothing and the next play tap forces a prepare.
     */
    private volatile boolean playbackErrorOccurred;

    /**
     * The inset value is assigned as the margin without any conversion. Views with no
     * MarginLayoutParams are skipped silently.
     */
    private static void applyBottomMargin(View view, int bottomMarginDp) {
        if (view == null) return;
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = bottomMarginDp;
        view.setLayoutParams(params);
    }

    private static void applyTopMargin(View view, int topMarginDp) {
        if (view == null) return;
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = topMarginDp;
        view.setLayoutParams(params);
    }

    private void applyWindowInsets() {
        final View root = findViewById(R.id.root_layout);
        ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyWindowInsets);
    }

    /**
     * The toolbar is pushed below the status bar and the bottom controls above the navigation bar.
     * The insets are returned unconsumed, so child views still receive them.
     */
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        applyTopMargin(findViewById(R.id.toolbar), bars.top);
        applyBottomMargin(findViewById(R.id.bottom_control_container), bars.bottom);
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before setContentView, so the window is hardware accelerated when the player
        // surface is created.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        setContentView(R.layout.activity_highlight_preview);
        
        // 获取Intent参数
        videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        highlightType = getIntent().getStringExtra(EXTRA_HIGHLIGHT_TYPE);
        clipDataJson = getIntent().getStringExtra(EXTRA_CLIP_DATA_JSON);
        
        // Without clip data there is nothing to compose, so the page closes before any view or
        // helper is set up. onDestroy still runs afterwards and finds no player.
        if (clipDataJson == null || clipDataJson.isEmpty()) {
            Toast.makeText(this, "剪辑数据无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        initViews();
        applyWindowInsets();

        // The helper has to exist before loadAndPlayComposition, because the worker thread calls
        // it to build the composition.
        exportHelper = new SegmentedVideoExportHelper(this, R.drawable.watermark);
        loadAndPlayComposition();
    }

    private void initViews() {
        playerView = findViewById(R.id.highlight_player_view);
        loadingIndicator = findViewById(R.id.loading_indicator);
        toolbarTitle = findViewById(R.id.toolbar_title);
        seekBar = findViewById(R.id.seek_bar);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnExport = findViewById(R.id.btn_export);
        
        // 标题
        setTitleByType(highlightType);
        
        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        
        // 分享按钮
        findViewById(R.id.btn_share).setOnClickListener(this::onShareClicked);
        
        // 播放/暂停按钮
        btnPlayPause.setOnClickListener(this::onPlayPauseClicked);
        
        // 播放/暂停图标和文字
        findViewById(R.id.btn_play_pause_ic).setOnClickListener(this::onPlayPauseIconClicked);
        findViewById(R.id.btn_play_pause_text).setOnClickListener(this::onPlayPauseTextClicked);
        
        // 导出按钮
        btnExport.setOnClickListener(this::onExportClicked);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onShareClicked(View v) {
        // 跳转到导出页
        openExportPage();
    }

    private void onPlayPauseClicked(View v) {
        playOrPause();
    }
    
    private void onPlayPauseIconClicked(View v) {
        playOrPause();
    }

    private void onPlayPauseTextClicked(View v) {
        playOrPause();
    }

    private void onExportClicked(View v) {
        openExportPage();
    }
    
    /**
     * 切换播放/暂停
     * 发生过错误或处于空闲状态时重新准备
     */
    private void playOrPause() {
        Logger.i("HighlightPreviewActivity", "播放或暂停方法");
        if (compositionPlayer == null) return;
        
        boolean isPlaying = isCompositionPlayerPlaying();
        
        if (isPlaying) {
            // 当前正在播放，点击后暂停
            compositionPlayer.pause();
            pausedByUser = true;
            Logger.i("HighlightPreviewActivity", "暂停播放");
            // 按钮状态在 onIsPlayingChanged 中更新
            return;
        }
        
        // 当前未播放，点击后开始播放
        int playbackState = compositionPlayer.getPlaybackState();
        
        // 如果发生过错误或处于IDLE状态，强制重新准备
        if (playbackErrorOccurred || playbackState == Player.STATE_IDLE) {
            // The flag is cleared before prepare, so a later error can set it again and the
            // deferred auto-play is no longer blocked by the old error.
            playbackErrorOccurred = false; // 清除错误标志
            compositionPlayer.prepare();
        }
        
        // 如果播放结束，点击后重新开始
        if (playbackState == Player.STATE_ENDED) {
            // The state read before prepare is used here, so after ENDED a tap starts again from
            // position 0 instead of doing nothing.
            compositionPlayer.seekTo(0);
        }
        
        // 用户手动点击，立即触发播放
        pausedByUser = false;
        // Clearing pausedByUser first lets a deferred auto-play that is still queued go ahead.
        // Setting playWhenReady makes a player that was just prepared start as soon as it is
        // ready.
        compositionPlayer.setPlayWhenReady(true);
        compositionPlayer.play();
        Logger.i("HighlightPreviewActivity", "开始播放");
    }

    /**
     * A player that is buffering with playWhenReady set counts as not playing. This keeps the
     * toggle consistent with a player that has nothing yet to pause.
     */
    private boolean isCompositionPlayerPlaying() {
        if (compositionPlayer == null) {
            return false;
        }
        return compositionPlayer.getPlayWhenReady()
                && compositionPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Any type other than CLASSIC or EPIC, including null, gets the generic title.
     */
    private void setTitleByType(String type) {
        if ("CLASSIC".equalsIgnoreCase(type)) {
            toolbarTitle.setText("精彩回合");
        } else if ("EPIC".equalsIgnoreCase(type)) {
            toolbarTitle.setText("超燃混剪");
        } else {
            toolbarTitle.setText("智能集锦");
        }
    }

    /**
     * 使用 Media3 加载并播放
     */
    private void loadAndPlayComposition() {
        loadingIndicator.setVisibility(View.VISIBLE);
        Uri videoUri;
        if (videoPath != null && (videoPath.startsWith("content://") || videoPath.startsWith("http"))) {
            videoUri = Uri.parse(videoPath);
        } else if (videoPath != null) {
            videoUri = Uri.fromFile(new java.io.File(videoPath));
        } else {
            videoUri = null;
        }
        if (videoUri == null) {
            loadingIndicator.setVisibility(View.GONE);
            Toast.makeText(this, "视频路径无效", Toast.LENGTH_SHORT).show();
            return;
        }
        // 在后台线程构建合成
        UserProfileResp user = UserCache.getCachedUser();
        executor.execute(() -> buildAndPostComposition(user, videoUri, 1920, 1080));
    }
    
    /**
     * This runs on the main thread via mainHandler. A null composition gives a toast and no player
     * is set up.
     */
    private void onCompositionLoaded(Composition composition) {
        // A result that lands after the page was destroyed is dropped, so no player is built that
        // nothing would release.
        if (isDestroyed()) return;
        loadingIndicator.setVisibility(View.GONE);
        if (composition == null) {
            Toast.makeText(this, "预览加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        setupPlayer(composition);
    }
    
    private void onCompositionError(Exception e) {
        loadingIndicator.setVisibility(View.GONE);
        Toast.makeText(this, "预览加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Runs on the executor thread. Any exception, including one from a missing cached user or from
     * the helper, is caught and reported through onCompositionError on the main thread.
     */
    private void buildAndPostComposition(UserProfileResp user, Uri videoUri, int videoWidth, int videoHeight) {
        try {
        // 合成带头像和昵称的水印图片
        android.graphics.Bitmap watermarkBmp;
        // CLASSIC uses the rally background and its own numeric layout arguments. Every other
        // type, null included, uses the epic background and arguments.
        if("CLASSIC".equalsIgnoreCase(highlightType)){
            watermarkBmp = ImageCompositionHelper.composeImageWithAvatarAndNickname(
                    this.getApplicationContext(),
                    user.getUserId(),
                    R.drawable.highlight_rally,
                    user.getHeadImg(),
                    60, 513,441,
                    user.getNickname(),
                    36);
        }
        else{
            watermarkBmp = ImageCompositionHelper.composeImageWithAvatarAndNickname(
                    this.getApplicationContext(),
                    user.getUserId(),
                    R.drawable.highlight_epic,
                    user.getHeadImg(),
                    60, 684,348,
                    user.getNickname(),
                    36);
        }

            // 调用 Helper 构建预览合成
            Composition composition = exportHelper.buildHighlightPreviewComposition(
                    watermarkBmp,
                    highlightType,
                    clipDataJson,
                    videoUri,
                    videoId,
                    videoWidth,
                    videoHeight,
                    true
            );
            
            // Posting back to the main thread is needed because the views and CompositionPlayer
            // may only be used from that looper.
            mainHandler.post(() -> onCompositionLoaded(composition));
        } catch (Exception e) {
            Logger.e("HighlightPreview", "buildHighlightPreviewComposition failed", e);
            mainHandler.post(() -> onCompositionError(e));
        }
    }
    
    private void setupPlayer(Composition composition) {
        // 重置错误标志
        playbackErrorOccurred = false;
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        5000,           // minBufferMs: 至少缓冲 5 秒
                        15000,          // maxBufferMs: 最多缓冲 15 秒
                        1000,           // bufferForPlaybackMs: 缓冲 1 秒后开始播放
                        2000            // bufferForPlaybackAfterRebufferMs: 重新缓冲 2 秒后继续
                )
                .build();

        compositionPlayer = new CompositionPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        
        // The listener is registered before setComposition and prepare, so the first transition to
        // READY is seen and auto-play is scheduled from it.
        compositionPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Logger.i("HighlightPreviewActivity", "onIsPlayingChanged 播放状态:" + isPlaying);
                // 更新播放/暂停按钮状态
                if (btnPlayPause != null) {
                    android.widget.ImageButton iconIc = btnPlayPause.findViewById(R.id.btn_play_pause_ic);
                    android.widget.TextView textView = btnPlayPause.findViewById(R.id.btn_play_pause_text);
                    
                    // 更新图标
                    if (iconIc != null) {
                        iconIc.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
                    }
                    
                    // 更新文字
                    if (textView != null) {
                        textView.setText(isPlaying ? "暂停" : "播放");
                    }
                }
            }
            
            @Override
            public void onPlaybackStateChanged(int state) {
                Logger.i("HighlightPreviewActivity", "onPlaybackStateChanged 播放状态: " + state);
                if (state == Player.STATE_READY && tvTotalTime != null && compositionPlayer != null) {
                    // 更新总时长
                    long duration = compositionPlayer.getDuration();
                    // An unknown duration is negative, and anything above Integer.MAX_VALUE would
                    // overflow the int that formatMs takes, so both cases show 0.
                    tvTotalTime.setText(TimeTransformUtil.formatMs(duration >= 0 && duration <= Integer.MAX_VALUE ? (int) duration : 0));
                    if (seekBar != null) {
                        seekBar.setMax(1000);
                    }
                    
                    // 取消旧的延迟播放任务
                    if (delayedAutoPlayRunnable != null) {
                        // Each new READY replaces any queued auto-play, so repeated READY states,
                        // for example after a seek, trigger at most one play.
                        mainHandler.removeCallbacks(delayedAutoPlayRunnable);
                    }
                    
                    // 延迟500ms后再确认开始播放
                    delayedAutoPlayRunnable = this::runDeferredPlaybackStateChange;
                    
                    // While the page is in the background the task is only kept; onResume posts it.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        mainHandler.postDelayed(delayedAutoPlayRunnable, 500);
                    }
                }
            }
            // Runs on the main thread 500 ms after READY. The field is cleared, so onResume and
            // onDestroy do not repost or remove a task that has already run.
            private void runDeferredPlaybackStateChange() {
                Logger.i("HighlightPreviewActivity","即将播放");
                // The state is read again when the task runs, because it may have left READY
                // during the 500 ms wait. Play starts only if the player is still READY, no
                // error was flagged and the user has not paused.
                int lastSyncPlayBackState = compositionPlayer.getPlaybackState();
                delayedAutoPlayRunnable = null;   
                if (compositionPlayer != null && !playbackErrorOccurred && !pausedByUser) {
                    // 未发生错误且已就绪时开始播放
                    if (lastSyncPlayBackState == Player.STATE_READY) {
                        Logger.i("HighlightPreviewActivity", "执行播放" );
                        compositionPlayer.play();
                        Logger.i("HighlightPreviewActivity", "onPlaybackStateChanged 最新播放状态: " + lastSyncPlayBackState);
                    }
                }
            }    
            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.e("HighlightPreviewActivity", "Play Error", error);
                // The flag is set before any retry, so a tap handled by playOrPause forces prepare
                // even if the player has not reached IDLE.
                playbackErrorOccurred = true;
                
                // 拼接错误信息及最多三层原因
                String errorMessage = error.getMessage() == null ? "" : error.getMessage();
                Throwable cause = error.getCause();
                int causeDepth = 0;
                while (cause != null && causeDepth < 3) {
                    if (cause.getMessage() != null) {
                        errorMessage = errorMessage + "\n" + cause.getMessage();
                    }
                    cause = cause.getCause();
                    causeDepth++;
                }
                // 如果是 stuck 或 timeout 错误，重新准备并播放一次
                if (compositionPlayer!=null) {
                    {
                        // The match is a plain substring test on the joined messages. Errors that
                        // do not match fall through to the retry toast.
                        if (errorMessage.contains("stuck") || 
                            errorMessage.contains("ERROR_CODE_TIMEOUT")) {
                            int playbackState = compositionPlayer.getPlaybackState();
                            Logger.e("HighlightPreviewActivity", "播放错误，当前playbackState状态："+playbackState);
                            
                            // The flag was set a few lines above, so in this branch it is cleared
                            // and the player is prepared and played once, with a warning toast. A
                            // later matching error repeats the retry.
                            if(playbackErrorOccurred || playbackState == Player.STATE_IDLE){
                                // 标记错误已处理，防止多次触发
                                playbackErrorOccurred = false;
                                
                                // 准备 → 播放
                                compositionPlayer.prepare();
                                // 直接再次尝试开始播放，如果不行用户可再点一次
                                compositionPlayer.setPlayWhenReady(true);
                                compositionPlayer.play();
                                Toast.makeText(HighlightPreviewActivity.this, "视频播放中，但播放/暂停按钮可能已失效", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // A matched error with nothing to retry returns without showing the
                            // generic toast.
                            return;
                        }
                    }
                }
                
                // 显示错误提示
                Toast.makeText(HighlightPreviewActivity.this, "播放错误，点击播放按钮重试", Toast.LENGTH_LONG).show();
            }
        });
        
        // 将 Player 绑定到 View
        playerView.setPlayer(compositionPlayer);
        
        // 在主线程设置 Composition 对象
        try {
            // Both calls must run on the main thread. If either throws, the player is released and
            // unbound from the view, and the null field stops the progress loop and the play
            // handlers.
            compositionPlayer.setComposition(composition);
            compositionPlayer.prepare();
        } catch (RuntimeException e) {
            Logger.e("HighlightPreviewActivity", "setComposition failed", e);
            Toast.makeText(this, "预览加载失败", Toast.LENGTH_SHORT).show();
            compositionPlayer.release();
            compositionPlayer = null;
            playerView.setPlayer(null);
            return;
        }
        
        // 拖动进度条时跳转，并定时更新进度 UI
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && compositionPlayer != null) {
                    long duration = compositionPlayer.getDuration();
                    if (duration > 0) {
                        // This is the reverse of the progress loop's mapping. For example,
                        // progress 250 of a 120000 ms video seeks to 250*120000/1000 = 30000 ms.
                        // The int progress is promoted to long before multiplying.
                        long seekPos = (progress * duration) / 1000;
                        compositionPlayer.seekTo(seekPos);
                    }
                }
            }
            
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // Starts the self-rescheduling progress loop. onPause stops it and onResume restarts it.
        mainHandler.post(progressUpdateRunnable);
    }
    
    /**
     * 打开导出页面
     */
    private void openExportPage() {
        // Both the share and export buttons land here.
        Intent i = new Intent(this, HighlightExportActivity.class);
        i.putExtra(EXTRA_VIDEO_ID, videoId);
        i.putExtra(EXTRA_VIDEO_PATH, videoPath);
        i.putExtra(EXTRA_HIGHLIGHT_TYPE, highlightType);
        i.putExtra(EXTRA_CLIP_DATA_JSON, clipDataJson);
        startActivity(i);
    }
    
    @Override
    public void onDestroy() {
        // 停止定时更新
        mainHandler.removeCallbacks(progressUpdateRunnable);
        
        // 移除延迟播放任务
        if (delayedAutoPlayRunnable != null) {
            mainHandler.removeCallbacks(delayedAutoPlayRunnable);
            delayedAutoPlayRunnable = null;
        }
        
        // 释放播放器资源
        if (compositionPlayer != null) {
            compositionPlayer.release();
            compositionPlayer = null;
        }
        
        // A build still running on the worker posts its result later, and onCompositionLoaded
        // drops it because isDestroyed is true by then.
        executor.shutdown();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // 后台暂停播放
        mainHandler.removeCallbacks(progressUpdateRunnable);
        // The player is paused even while it buffers, and a pending auto-play is held back until
        // onResume posts it again. The progress loop is stopped here as well.
        if (compositionPlayer != null) {
            compositionPlayer.pause();
        }
        // The task is removed from the queue but kept in the field, so onResume can post it again
        // with a fresh 500 ms delay.
        if (delayedAutoPlayRunnable != null) {
            mainHandler.removeCallbacks(delayedAutoPlayRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress loop stopped in onPause starts again; a loop already running is replaced.
        if (compositionPlayer != null) {
            // Removing the loop before posting it keeps exactly one loop running. When no player
            // exists yet, the loop is left for setupPlayer to start.
            mainHandler.removeCallbacks(progressUpdateRunnable);
            mainHandler.post(progressUpdateRunnable);
        }
        if (delayedAutoPlayRunnable != null) {
            // A READY that arrived while the page was paused gets its auto-play here. The deferred
            // task still checks the state, error flag and user pause when it runs.
            mainHandler.postDelayed(delayedAutoPlayRunnable, 500);
        }
    }
}

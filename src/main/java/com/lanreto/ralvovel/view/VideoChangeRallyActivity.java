/*
 * Plays one rally of a recorded match at a time and lets the user choose which rally to keep,
 * returning that choice as "selectedRallyNumber" when the screen closes. onCreate reads a JSON
 * item from the intent, turns its rallies into millisecond [start, end] pairs, builds an ExoPlayer
 * and starts the preselected rally. Each rally is played as a looping clip of the video, and
 * vertical flings or the bottom sheet move to another rally through playSegment. The
 * playing/paused state drives both the button icon and a 100 ms main-thread loop that moves the
 * seek bar and the time labels. The selection lives in selectedRallyNumber (1-based), while the
 * rally on screen lives in currentSegmentIndex (0-based).
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ClippingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The activity is its own gesture listener, so flings it receives through onTouchEvent switch
 * rallies.
 */
public class VideoChangeRallyActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    private static final String TAG = "VideoChangeRallyActivity";
    /**
     * Length of the whole video in milliseconds, used to clamp rally ends that run past it.
     */
    long videoDuration;
    private Uri videoUri;
    private GestureDetector gestureDetector;
    /**
     * Time of the last fling that changed rally, compared with SCROLL_THROTTLE_MS so that at most
     * one change happens per second.
     */
    private long lastScrollTime = 0;
    private static final long SCROLL_THROTTLE_MS = 1000;
    RoundSelectionBottomSheet roundSelectionBottomSheet = RoundSelectionBottomSheet.newInstance();

    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * One {startMs, endMs} pair per rally, in the same order as rallyList. It is empty until
     * setSegments runs.
     */
    private long[][] segments = new long[0][2];
    /**
     * 0-based index of the rally now playing, kept in step with segments.
     */
    private int currentSegmentIndex = 0;
    /**
     * 1-based number of the rally the user has chosen. It is the value handed back to the caller.
     */
    private int selectedRallyNumber = 0;

    private ImageButton btnBack;
    private TextView tvRoundInfo;
    private TextView tvRoundTotal;
    private TextView tvTime;
    private TextView tvTotalTime;

    private LinearLayout bottomControlContainer;
    private TextView playText;
    private LinearLayout btnPlayPause;
    private ImageButton playIc;
    private TextView btnChooseRally;
    private SeekBar seekBar;


    private boolean callBottom = false;
    private ProgressBar loadingIndicator;
    AISummarySettingActivity.VideoSummaryItem item;

    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Main-looper handler that carries the repeating seek bar tick and is cleared when playback
     * stops.
     */
    Handler handler;
    /**
     * Shared with the bottom sheet, which receives this same list with its favorite flags set.
     */
    List<GameRallyResp> rallyList;


    @UnstableApi
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets hardware acceleration on the window to suit video rendering.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.activity_video_change_rally);
        handler = new Handler(Looper.getMainLooper());
        String data = getIntent().getStringExtra("item");
        item = gson.fromJson(data, AISummarySettingActivity.VideoSummaryItem.class);
        videoDuration = item.duration;
        rallyList = item.rallies;
        // The item's rally number is 1-based, so rally 3 becomes index 2. A number of 0 gives
        // index -1, and playSegment then starts nothing.
        currentSegmentIndex = item.selectedRallyNumber - 1;
        selectedRallyNumber = item.selectedRallyNumber;


        // The order matters: views must exist before the player is attached to them, and the
        // segments must be built before playSegment checks the index against them.
        setVideoUri(item.videoPath);
        initView();
        setupPlayer();
        setSegments();
        playSegment(currentSegmentIndex);
    }

    private void initView() {
        View rootView = findViewById(R.id.root_layout);
        gestureDetector = new GestureDetector(this, this);

        loadingIndicator = findViewById(R.id.loading_indicator);
        playerView = findViewById(R.id.player_view);
        seekBar = findViewById(R.id.seekBar);
        btnBack  = findViewById(R.id.btn_back);

        tvRoundInfo  = findViewById(R.id.tv_round_number);
        tvRoundTotal  = findViewById(R.id.tv_round_total);
        tvTime = findViewById(R.id.tv_time);
        tvTotalTime = findViewById(R.id.tv_time_total);

        bottomControlContainer  = findViewById(R.id.bottom_control_container);
        playText  = findViewById(R.id.btn_play_pause_state);
        btnPlayPause  = findViewById(R.id.btn_play_pause);
        btnChooseRally = findViewById(R.id.btn_choose_rally);

        tvRoundTotal.setText(rallyList.size() + "");

        initButtons();


        ViewCompat.setOnApplyWindowInsetsListener(rootView, this::applyWindowInsets);
    }

    /**
     * Turns the window insets into margins: the bottom controls sit above the bottom inset and the
     * top bar below the top inset. The insets are returned unconsumed so other views still receive
     * them.
     */
    WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        // inset types including the system bars
        Insets systemBarsInsets = windowInsets.getInsets(519);
        int bottomToApply = systemBarsInsets.bottom;
        applyBottomMargin(bottomControlContainer, bottomToApply);
        applyTopMargin(findViewById(R.id.top_ui_container), systemBarsInsets.top);
        return windowInsets;
    }

    /**
     * Three play/pause views share one toggle, and every title, count and duration view opens the
     * rally sheet, so a tap anywhere on those areas acts the same.
     */
    private void initButtons() {
        btnBack.setOnClickListener(v -> {
            finishWithResultFromView(v);
        });

         playIc = findViewById(R.id.btn_play_pause_ic);
         playIc.setOnClickListener(this::togglePlayPauseFromView);
         playText.setOnClickListener(this::togglePlayPauseFromRallyText);
         btnPlayPause.setOnClickListener(this::togglePlayPauseFromSplit);

         btnChooseRally.setOnClickListener(chooseRallyListener);

        findViewById(R.id.duration_text).setOnClickListener(this::openRallySheetFromButton);
        findViewById(R.id.navi_info).setOnClickListener(this::openRallySheetFromView);
        findViewById(R.id.rally_text).setOnClickListener(this::openRallySheetFromRally);
        findViewById(R.id.rally_split).setOnClickListener(this::openRallySheetFromSplit);

        findViewById(R.id.rally_split_ex).setOnClickListener(this::openRallySheetFromSplit);
        findViewById(R.id.tv_round_total).setOnClickListener(this::openRallySheetFromTotal);
        findViewById(R.id.tv_round_number).setOnClickListener(this::openRallySheetFromRoundNumber);
        findViewById(R.id.current_and_total_rally).setOnClickListener(this::openRallySheetFromTitle);
    }

    private View.OnClickListener chooseRallyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markCurrentRally(v);
        }
    };

    /**
     * Each tick calls this again, so the loop keeps running, even while paused, until the player
     * listener removes the handler's callbacks.
     */
    private void updateSeekBar() {
        handler.postDelayed(this::tickSeekBar, 100);
    }

    /**
     * The seek bar works in thousandths of the current clip. For a rally 10000–25000 ms at
     * position 6000, the ratio is 0.4, the progress is 400, and the labels show 16000 and 25000 ms
     * in formatted time.
     */
    void tickSeekBar() {
        if (player != null && player.isPlaying()) {
            if (segments.length == 0) return;

            long segDur = Math.min(videoDuration, segments[currentSegmentIndex][1]) - segments[currentSegmentIndex][0];
            // Inside a clipped source, the player's position counts from the clip start, not from
            // the start of the file.
            long posInSegment = player.getCurrentPosition();
            double dragPRatio = posInSegment * 1.0 / segDur;
            runOnUiThread(()-> {
                applySeekProgress((int) (dragPRatio * 1000), segDur, posInSegment);
            });
        }
        updateSeekBar();
    }

    /**
     * The labels show absolute video time by adding the segment start to the clip-relative values.
     */
    private void applySeekProgress(int i, long segDur, long posInSegment) {
        seekBar.setProgress(i);
        tvTotalTime.setText(TimeTransformUtil.formatMs((int)(segments[currentSegmentIndex][0] + segDur)));
        tvTime.setText(TimeTransformUtil.formatMs((int)(segments[currentSegmentIndex][0] + posInSegment)));
    }

    /**
     * When true, the button shows that this rally is already chosen and is disabled. When false,
     * it invites the user to choose the rally.
     */
    private void changeMarkStatus(boolean b) {
        if (b) {
            btnChooseRally.setText("已选择本回合");
            btnChooseRally.setEnabled(false);
            btnChooseRally.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary40)));
            return;
        }
        btnChooseRally.setText("选择本回合");
        btnChooseRally.setEnabled(true);
        btnChooseRally.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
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
     * Each rally's start and end are cut to int milliseconds before being widened to long.
     */
    public void setSegments() {
        // 转 [start, end] long[]
        segments = rallyList.stream()
                .map(r -> new long[]{r.getStartMs().intValue(), r.getEndMs().intValue()})
                .collect(Collectors.toList()).toArray(new long[0][]);
    }

    private void applyBottomMargin(View view, int bottomMargin) {
        if (view == null) return;
        // Assumes the view's parent gives it margin layout params, or the cast fails.
        android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = bottomMargin;
        view.setLayoutParams(params);
    }
    private void applyTopMargin(View view, int topMargin) {
        if (view == null) return;
        android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    /**
     * Content and http(s) strings are parsed as URIs, and anything else is treated as a local file
     * path.
     */
    public void setVideoUri(String uri) {
        if (uri.startsWith("content://") || uri.startsWith("http")) {
            this.videoUri = Uri.parse(uri);
        } else {
            this.videoUri = Uri.fromFile(new File(uri));
        }
    }


    /**
     * Clips the video to [start, end] milliseconds. ClippingMediaSource takes microseconds, hence
     * the factor of 1000. An empty or inverted range is widened to one second from start.
     */
    private void setPlayRange(int start, int end) {
        if (start < 0) start = 0;
        if (end <= start) end = start + 1000; // 至少1秒

        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);

        // The interval sets how many bytes are loaded between checks on whether loading should go
        // on.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setContinueLoadingCheckIntervalBytes(256 * 1024) // 256KB
                .createMediaSource(mediaItem);
        ClippingMediaSource clippedSource = new ClippingMediaSource(mediaSource, start*1000L, end*1000L);

        ((TextView)findViewById(R.id.duration_text)).setText("共" + (end - start)/1000 + "s");
        // REPEAT_MODE_ONE loops the clip, so a rally replays until the user moves on. Passing true
        // to setMediaSource resets the position to the clip start.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setMediaSource(clippedSource, true);
        player.prepare();
    }

    @UnstableApi
    private void setupPlayer() {
        // Buffer settings in ms: minimum 3000, maximum 10000, 1000 before playback starts and 2000
        // after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(3000, 10000, 1000, 2000)
                .build();

        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();

        playerView.setPlayer(player);
        handleVideoOrientation();

        // This listener handles the icon, the loading spinner and errors. A second listener, added
        // in handleVideoOrientation, runs the seek bar loop and the layout.
        player.addListener(new Player.Listener() {

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    playIc.setImageResource(R.drawable.ic_pause);
                } else {
                    playIc.setImageResource(R.drawable.ic_play);
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if  (playbackState == Player.STATE_READY) {
                    // 播放已准备就绪
                    hideLoadingIndicator();
                } else if (playbackState == Player.STATE_ENDED) {
                    // 播放结束
                    hideLoadingIndicator();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.e(TAG, "Playback error: " + error.getMessage(), error);
                Toast.makeText(VideoChangeRallyActivity.this, "播放错误: " + error.getMessage(), Toast.LENGTH_LONG).show();
                hideLoadingIndicator();
            }
        });
    }
    /**
     * Index is 0-based. An index outside segments changes nothing, with no message. A valid index
     * updates the round label and the mark button, then replaces the clip and starts playing it.
     */
    private void playSegment(int index) {
        if (videoUri == null) {
            Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // The value is logged before currentSegmentIndex is updated, so a new index shows the
        // previous rally here.
        Logger.i(TAG, "Swiped to video segment: " + currentSegmentIndex);
        if (index >= 0 && index < segments.length) {
            currentSegmentIndex = index;
            int roundNumber = 0;
            if (rallyList != null && !rallyList.isEmpty()) {
                roundNumber = currentSegmentIndex + 1;
                tvRoundInfo.setText(String.valueOf(roundNumber));
                // The button is disabled only when this rally is the one already chosen.
                changeMarkStatus(index == selectedRallyNumber - 1);
            } else {
                tvRoundInfo.setText(String.valueOf(roundNumber));
            }
            long start = segments[index][0];
            // videoDuration is the item's duration in milliseconds. With a 95 s video and a rally
            // ending at 97000 ms, the end becomes 95000. A rally that starts after the video ends
            // fails the check below.
            long end = Math.min(videoDuration, segments[index][1]);
            if (end <= start) {
                Toast.makeText(this, "Invalid segment times", Toast.LENGTH_SHORT).show();
                return;
            }
            ((TextView)findViewById(R.id.duration_text)).setText("共" + (end - start)/1000 + "s");
            showLoadingIndicator();
            setPlayRange((int) start, (int) end);
            player.play();
            return;
        }
    }



    /**
     * The callBottom flag blocks re-entry while the sheet is being set up and is cleared in
     * finally, even on failure.
     */
    private void callBottomSheet() {
        if (callBottom) {
            return;
        }
        callBottom = true;
        try {
            // Marks only the chosen rally as favorite before the list goes to the sheet.
            for (int i = 0; i < rallyList.size(); i++) {
                rallyList.get(i).setFavorite(selectedRallyNumber - 1 == i);
            }
            roundSelectionBottomSheet.setRoundData(VideoChangeRallyActivity.this, rallyList, videoUri, null,
                    round -> onRoundPicked(round), R.drawable.right);
            roundSelectionBottomSheet.setCurrentIndex(currentSegmentIndex);
            // The data and the index are refreshed first, so a sheet that is already shown is
            // updated instead of being shown a second time.
            if (roundSelectionBottomSheet.isAdded()) {
                return;
            }
            roundSelectionBottomSheet.show(getSupportFragmentManager(), "RoundSelectionBottomSheet");
        } catch (Exception e) {
            Logger.e(TAG, "拉起回合选择器: ", e);
        } finally {
            callBottom = false;
        }
    }

    /**
     * The sheet hands back the same 0-based index that playSegment expects.
     */
    private void onRoundPicked(Integer round) {
        playSegment(round);
    }

    /**
     * Beyond the size handling, this listener starts the seek bar loop when playback starts and
     * clears every pending handler task when it stops.
     */
    private void handleVideoOrientation() {
        player.addListener(new Player.Listener() {

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    updateSeekBar();
                } else {
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {

                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                adjustPlayerLayoutForVideoOrientation();
            }
        });
    }

    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Runs only once the video reports a non-zero size. Every orientation gets the same
     * full-parent, centered layout.
     */
    private void adjustPlayerLayoutForVideoOrientation() {
        if (videoWidth <= 0 || videoHeight <= 0) return;

        PlayerView playerView = findViewById(R.id.player_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(layoutParams);
    }


    /**
     * Returns the 1-based chosen rally with RESULT_OK, the same result that onBackPressed sends.
     */
    private void finishWithResultFromView(View v) {
        Intent data = new Intent();
        data.putExtra("selectedRallyNumber", selectedRallyNumber);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
    private void togglePlayPauseFromView(View v) {
        playOrPause();
    }

    private void openRallySheetFromView(View v) {
        callBottomSheet();
    }

    private void togglePlayPauseFromRallyText(View v) {
        playOrPause();
    }

    private void openRallySheetFromTitle(View v){
        callBottomSheet();
    }

    private void openRallySheetFromSplit(View v){
        callBottomSheet();
    }

    private void openRallySheetFromTotal(View v){
        callBottomSheet();
    }

    private void openRallySheetFromRoundNumber(View v){
        callBottomSheet();
    }

    private void togglePlayPauseFromSplit(View v) {
        playOrPause();
    }

    private void openRallySheetFromRally(View v){
        callBottomSheet();
    }

    private void openRallySheetFromButton(View v){
        callBottomSheet();
    }

    /**
     * Records the rally on screen as the choice. Moving to another rally re-enables the button
     * through playSegment.
     */
    private void markCurrentRally(View v){
        selectedRallyNumber = currentSegmentIndex + 1;
        changeMarkStatus(true);
    }


    /**
     * Does nothing once release has cleared the player.
     */
    private void playOrPause() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view has consumed reach the detector.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Scrolls are reported as handled but change nothing. Only flings switch rallies.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * A vertical fling faster than 1000 px/s changes rally: upward (negative velocity) goes to the
     * next rally and downward to the previous one, wrapping at both ends. With 5 rallies, an
     * upward fling at index 4 goes to 0. Flings within a second of the last change are ignored.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastScrollTime < SCROLL_THROTTLE_MS) {
            return true;
        }

        if (Math.abs(velocityY) > Math.abs(velocityX)) {
            if (velocityY < -1000) {
                currentSegmentIndex++;
                if (currentSegmentIndex >= segments.length) {
                    currentSegmentIndex = 0;
                }
                updateVideoInfo();
                lastScrollTime = currentTime;
                return true;
            }
            if (velocityY > 1000) {
                currentSegmentIndex--;
                if (currentSegmentIndex < 0) {
                    currentSegmentIndex = segments.length - 1;
                }
                updateVideoInfo();
                lastScrollTime = currentTime;
                return true;
            }
        }
        // Flings that are horizontal or slow are still reported as consumed.
        return true;
    }

    private void updateVideoInfo() {
        playSegment(currentSegmentIndex);
    }


    /**
     * Pauses and frees the player, then clears the sheet's cache. The player is set to null so
     * later null checks skip it.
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

    @Override
    public void onPause() {
        super.onPause();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed before the player is released.
        handler.removeCallbacksAndMessages(null);
        release();
    }

    /**
     * The system back action returns the same result as the back button before finishing.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("selectedRallyNumber", selectedRallyNumber);
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }
}

/*
 * Plays one time segment of a video at a time as a looping clipped ExoPlayer source. Users add or
 * delete hit markers on the segment's seek bar, and each change is stored on the server through
 * ServerApi. onCreate wires the views and reads the video, events and segments from Intent JSON.
 * playSegment then builds the clip, starts the 100 ms tick loop and rebuilds the markers from
 * gameEvents. Marker state lives in three structures kept in step: markers, markerScopeRanger and
 * markerViewsMap. SeekChangeListener reaches them through the static accessors, and vertical
 * flings switch segments with wrap-around.
 */
package com.lanreto.ralvovel.view;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ClippingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.GameEventInfoAddReq;
import com.lanreto.ralvovel.api.req.GameEventInfoDeleteReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoSlowMarkerActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    private PlayerView playerView;
    private SeekBar seekBar;
    private Uri videoUri;
    private static final String TAG = "VideoSlowMarkerActivity";

    private VideoResp videoResp;
    private String videoDuration;
    /**
     * Minimum gap between two accepted flings in onFling.
     */
    private static final long SCROLL_THROTTLE_MS = 1000;
    /**
     * Static, so it is shared by every instance and reassigned by each onCreate.
     */
    private static ServerApi serverApi;
    private Vibrator vibrator;
    /**
     * Keyed by absolute marker time in full-video ms. It holds only the current segment's markers,
     * rebuilt by initEventMark and extended by addMarker.
     */
    private Map<Integer, Marker> markers = new HashMap<>();

    /**
     * Windows of [time - 150, time + 150]. findCloseMarker scans them in insertion order and
     * recovers the markers key by adding 150 to the start.
     */
    private List<int[]> markerScopeRanger = new ArrayList<>();


    private List<GameEventInfoResp> gameEvents;
    private int currentSegmentIndex = 0;
    private GestureDetector gestureDetector;
    private ExoPlayer player;
    /**
     * Each row is {startMs, endMs} in full-video time. The array stays empty unless initData finds
     * a segments extra.
     */
    private long[][] segments = new long[0][2];
    /**
     * Main-looper handler that runs the tick loop; onDestroy clears it.
     */
    Handler handler;
    /**
     * Progress that last caused a vibration, so repeated snaps to the same point vibrate once.
     */
    private int lastVibrateProgress = 0;
    ImageView markerView;
    /**
     * The icon currently drawn as highlighted. SeekChangeListener sets it, and playSegment forgets
     * it because the old icons are replaced.
     */
    ImageView lastImageView = null;

    private int videoWidth = 0;
    private int videoHeight = 0;
    private FrameLayout farMarkerContainer;
    private FrameLayout nearMarkerContainer;
    /**
     * Icons keyed by the same ms as markers, so a marker's view is found from its time.
     */
    private SparseArray<ImageView> markerViewsMap = new SparseArray<>();
    private ProgressBar loadingIndicator;
    /**
     * Wall-clock time of the last accepted fling.
     */
    private long lastScrollTime = 0;
    private TextView tvTotalTime;
    private TextView tvTime;
    private LinearLayout bottomControlContainer;
    private ImageButton btnCancelEdit;
    private TextView tvRoundInfo;
    private TextView tvRoundTotal;

    private ImageButton playIc;
    private TextView playText;
    private LinearLayout btnPlayPause;
    public VideoSlowMarkerActivity() {
    }

    // accessors used by SeekChangeListener
    public static long[][] getSegments(VideoSlowMarkerActivity activity) {
        return activity.segments;
    }

    public static int getCurrentSegmentIndex(VideoSlowMarkerActivity activity) {
        return activity.currentSegmentIndex;
    }

    public static Marker findMarkerNear(VideoSlowMarkerActivity activity, long position) {
        return activity.findCloseMarker(position);
    }

    public static SparseArray<ImageView> getMarkerViewsMap(VideoSlowMarkerActivity activity) {
        return activity.markerViewsMap;
    }

    public static ExoPlayer getPlayer(VideoSlowMarkerActivity activity) {
        return activity.player;
    }

    public static void vibrateFor(VideoSlowMarkerActivity activity, int progress) {
        activity.vibrateIfNeeded(progress);
    }

    public static void removeMarkerAt(VideoSlowMarkerActivity activity, int ms) {
        activity.removeMarker(ms);
    }

    /**
     * The argument is the court side, near or far; the event type passed on is always HIT.
     */
    private void addHit(String type) {
        if (player == null) {
            return;
        }
        long currentPosition = player.getCurrentPosition();
        // The clip plays at normal speed from the segment start. Example: start 60000, position
        // 2500 gives 62500.
        int markerMs = (int) (currentPosition + segments[currentSegmentIndex][0]);
        addMarker(markerMs, "HIT", type, R.drawable.ic_play_ball_2);
        // The buttons switch to delete mode before the server answers. The marker itself only
        // appears if addMarker succeeds.
        findViewById(R.id.btn_delete_marker).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_add_far_marker).setVisibility(View.GONE);
        findViewById(R.id.btn_add_near_marker).setVisibility(View.GONE);
    }

    private void addMarker(Integer timeMs, String type, String courtSide, int iconResId) {
        //调用addEvent接口，如果成功的话调用updateMarkersUIForAddition

        GameEventInfoAddReq gameEventInfoAddReq = new GameEventInfoAddReq();
        gameEventInfoAddReq.setEventType(type);
        gameEventInfoAddReq.setMs(timeMs);
        gameEventInfoAddReq.setCourtSide(courtSide);
        gameEventInfoAddReq.setVideoId(videoResp.getVideoId());
        // Asynchronous. On success the marker enters all three marker structures and gets an icon.
        // On a transport failure a toast shows the error, and an unsuccessful reply changes
        // nothing.
        serverApi.addEvent(gameEventInfoAddReq).enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                if (response.isSuccessful() && response.body().ifSuccess()) {
                    // Also adds the event to gameEvents, so a later initEventMark for this segment
                    // keeps the marker.
                    GameEventInfoResp event = new GameEventInfoResp();
                    event.setMs(timeMs);
                    event.setEventType(type);
                    event.setCourtSide(courtSide);
                    gameEvents.add(event);
                    Marker marker = new Marker(timeMs, type, courtSide, iconResId);
                    markers.put(marker.getTimeMs(), marker);
                    // Example: a marker at 62500 covers 62350 through 62650.
                    markerScopeRanger.add(new int[]{timeMs - 150, timeMs + 150});
                    updateMarkersUIForAddition(marker);
                }
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {

                String msg = t.getMessage();
                Toast.makeText(VideoSlowMarkerActivity.this, "添加失败:" + t.getMessage(), Toast.LENGTH_SHORT).show();

            }

        });
    }

    private void adjustPlayerLayoutForVideoOrientation() {
        // Runs on every video size change. Once both sides are known, the player fills and centres
        // in its parent whatever the orientation; the cast expects a RelativeLayout parent.
        if (videoWidth <= 0 || videoHeight <= 0) return;

        PlayerView playerView = findViewById(R.id.player_view);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(layoutParams);
    }

    private void applyBottomMargin(View view, int bottomMargin) {
        if (view == null) {
            return;
        }
        // The cast requires the parent to give the view margin-capable layout params.
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.bottomMargin = bottomMargin;
        view.setLayoutParams(marginLayoutParams);
    }

    private void applyTopMargin(View view, int topMargin) {
        if (view == null) {
            return;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.topMargin = topMargin;
        view.setLayoutParams(marginLayoutParams);
    }

    private ImageView createMarkerView(Marker marker) {
        ImageView markerView = new ImageView(this);
        markerView.setImageResource(marker.getIconResId());

        // Far icons are 10 dp wide. Near icons are 16 dp wide and rotated 180 degrees. The plain
        // params are converted to FrameLayout margin params when the view is added, which
        // updateSingleMarkerPosition relies on.
        if (marker.getCourtSide().equalsIgnoreCase("far")) {
            markerView.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) (10 * getResources().getDisplayMetrics().density),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        } else {
            markerView.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) (16 * getResources().getDisplayMetrics().density),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            markerView.setRotation(180);
        }
        markerView.setOnClickListener(v -> seekToMarkerPosition(marker, v));
        return markerView;

    }

    private Marker findCloseMarker(long position) {
        // Returns the first window in insertion order that holds position, so overlapping windows
        // favour the earlier marker. Example: windows for 62500 and 62700 both hold 62600. Returns
        // null when none match.
        for (int[] range : markerScopeRanger) {
            if (range[0] <= position && range[1] >= position) {
                Marker marker = markers.get(range[0] + 150);
                return marker;
            }
        }
        return null;
    }

    WindowInsetsCompat applyInsetsMargins(View view, WindowInsetsCompat insets) {
        // system bar insets
        Insets systemBars = insets.getInsets(519);
        int bottomInset = systemBars.bottom;
        // Keeps the bottom controls above the system bars and the top container below them. The
        // insets are returned unchanged.
        applyBottomMargin(bottomControlContainer, bottomInset);

        int topInset = systemBars.top;
        View topContainer = findViewById(R.id.top_ui_container);
        applyTopMargin(topContainer, topInset);

        return insets;
    }

    private void handleVideoOrientation() {
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                adjustPlayerLayoutForVideoOrientation();
            }
        });
    }

    private void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // Must run after initViews, because it writes tvRoundTotal. A missing or null eventList
        // leaves an empty gameEvents, so later adds and removes still work.
        Gson gson = new Gson();
        videoResp = gson.fromJson(getIntent().getStringExtra("videoResp"), VideoResp.class);
        videoDuration = videoResp.getVideoDuration();
        String json = getIntent().getStringExtra("eventList");
        currentSegmentIndex = getIntent().getIntExtra("currentSegmentIndex", 0);
        Type type = TypeToken.getParameterized(List.class, GameEventInfoResp.class).getType();
        gameEvents = gson.fromJson(json, type);

        if (gameEvents == null) {
            gameEvents = new ArrayList<>();
        }
        String segmentsJson = getIntent().getStringExtra("segments");
        // Without this extra, segments stays empty, playSegment's range check fails and no clip is
        // built.
        if (segmentsJson != null) {
            long[][] segments = gson.fromJson(segmentsJson, long[][].class);
            this.segments = segments;
            tvRoundTotal.setText("" + segments.length);
        }


    }

    private void initEventMark() {
        // Clearing first keeps markers and windows from carrying over between segments.
        markers.clear();
        markerScopeRanger.clear();
        if (gameEvents != null) {
            for (int i = 0; i < gameEvents.size(); i++) {
                GameEventInfoResp event = gameEvents.get(i);
                // Bounds are inclusive: for segment [60000, 90000], an event at 90000 is kept and
                // one at 90001 is not. Two events with equal ms leave one map entry but two
                // windows.
                if (event.getMs() >= segments[currentSegmentIndex][0] && event.getMs() <= segments[currentSegmentIndex][1]) {
                    Marker marker = new Marker(event.getMs(), event.getEventType(), event.getCourtSide(), R.drawable.ic_play_ball_2);
                    markers.put(event.getMs(), marker);
                    markerScopeRanger.add(new int[]{event.getMs() - 150, event.getMs() + 150});
                }
            }
        }
    }

    private void initViews() {
        View rootView = findViewById(R.id.root_layout);
        markerView = findViewById(R.id.far_marker_test);
        btnCancelEdit = findViewById(R.id.btn_cancel_edit);
        btnCancelEdit.setOnClickListener(v -> finish());
        tvRoundInfo = findViewById(R.id.tv_round_number);
        tvRoundTotal = findViewById(R.id.tv_round_total);


        bottomControlContainer = findViewById(R.id.bottom_control_container);

        seekBar = findViewById(R.id.seekBar);

        farMarkerContainer = findViewById(R.id.far_marker_container);
        nearMarkerContainer = findViewById(R.id.near_marker_container);
        loadingIndicator = findViewById(R.id.loading_indicator);

        playerView = findViewById(R.id.player_view);
        tvTime = findViewById(R.id.tv_time);
        tvTotalTime = findViewById(R.id.tv_time_total);
        gestureDetector = new GestureDetector(this, this);
        // Both add buttons place a marker at the player's current position.
        findViewById(R.id.btn_add_near_marker).setOnClickListener(v -> addHit("near"));
        findViewById(R.id.btn_add_far_marker).setOnClickListener(v -> addHit("far"));

        playIc = findViewById(R.id.btn_play_pause_ic);
        playText = findViewById(R.id.btn_play_pause_state);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        playIc.setOnClickListener(v -> playOrPause());
        playText.setOnClickListener(v -> playOrPause());
        btnPlayPause.setOnClickListener(v -> playOrPause());


        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            return applyInsetsMargins(view, insets);
        });
    }

    void seekToMarkerPosition(Marker marker, View view) {
        // Called when a marker icon is tapped. Example: marker 75100 in segment [60000, 90000]
        // with max 1000 gives progress 503 and seeks the clip to 15100. setProgress fires
        // SeekChangeListener with fromUser false, which highlights the marker.
        long ms = marker.getTimeMs();
        long startTime = segments[currentSegmentIndex][0];
        long stopTime = segments[currentSegmentIndex][1];
        long msInSlice = ms - startTime;

        int progress = (int) (msInSlice * 1.0 / (stopTime - startTime) * seekBar.getMax());
        seekBar.setProgress(progress);
        tvTime.setText(TimeTransformUtil.formatMs((int) ms));
        player.seekTo(msInSlice);
    }

    private void applySeekProgress(int progress, long msInSlice, long currentMs) {
        // tick passes the slice length as msInSlice, so tvTotalTime shows the segment's absolute
        // end and tvTime the absolute playback time. setProgress lets SeekChangeListener highlight
        // markers as playback passes them.
        seekBar.setProgress(progress);
        long totalMs = segments[currentSegmentIndex][0] + msInSlice;
        tvTotalTime.setText(TimeTransformUtil.formatMs((int) totalMs));
        long totalMs2 = segments[currentSegmentIndex][0] + currentMs;
        tvTime.setText(TimeTransformUtil.formatMs((int) totalMs2));
    }

    void tick() {
        // Reschedules itself every 100 ms whether or not the player is playing, but progress only
        // moves while playing. Example: position 15000 of a 30000 ms slice gives 500.
        if (player != null && player.isPlaying()) {
            if (segments.length == 0) {
                return;
            }
            long[] slice = segments[currentSegmentIndex];
            long sliceDuration = slice[1] - slice[0];
            long position = player.getCurrentPosition();
            double p = (position * 1.0) / sliceDuration;
            int progress = (int) (p * 1000);
            runOnUiThread(() -> applySeekProgress(progress, sliceDuration, position));
        }
        updateSeekBar();
    }

    private void playOrPause() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    /**
     * Switches to segment index currentSegmentIndex. An index outside segments is ignored.
     */
    private void playSegment(int currentSegmentIndex) {
        if (videoUri == null) {
            Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        // The previous highlight refers to icons that updateMarkersUI is about to remove.
        lastImageView = null;
        Logger.i("VideoPlayActivity", "Swiped to video segment: " + this.currentSegmentIndex);

        // The parameter shadows the field, which is only updated once the index is in range.
        if (currentSegmentIndex >= 0 && currentSegmentIndex < segments.length) {
            this.currentSegmentIndex = currentSegmentIndex;
            if (segments == null || segments.length == 0) {
                tvRoundInfo.setText(String.valueOf(0));
            } else {
                tvRoundInfo.setText(String.valueOf(currentSegmentIndex + 1));
            }
            long startTimeMillis = segments[this.currentSegmentIndex][0];
            // videoDuration is seconds as text: "95.5" becomes 95500 ms, and a segment end past it
            // is cut to the video end.
            float videoDurationSeconds = Float.parseFloat(videoDuration);
            long videoDurationMillis = (long) (videoDurationSeconds * 1000);
            long stopTimeMillis = Math.min(videoDurationMillis, segments[this.currentSegmentIndex][1]);

            if (stopTimeMillis <= startTimeMillis) {
                Toast.makeText(this, "Invalid segment times", Toast.LENGTH_SHORT).show();
                return;
            }
            // Truncated to whole seconds: 30500 ms shows 30.
            long diff = (stopTimeMillis - startTimeMillis) / 1000;
            TextView durationText = findViewById(R.id.duration_text);
            String durationStr = "共" + diff + "s";
            durationText.setText(durationStr);
            showLoadingIndicator();


            // setPlayRange already prepares the player. Afterwards the tick loop starts and this
            // segment's markers are rebuilt from gameEvents.
            setPlayRange((int) startTimeMillis, (int) stopTimeMillis);
            player.prepare();
            updateSeekBar();
            initEventMark();
            updateMarkersUI();
        }
    }

    private void removeMarker(int ms) {
        // Only markers of the current segment exist in markers, so others are ignored.
        if (!markers.containsKey(ms)) {
            return;
        }
        GameEventInfoDeleteReq deleteReq = new GameEventInfoDeleteReq();
        deleteReq.setVideoId(videoResp.getVideoId());
        deleteReq.setMs(ms);
        serverApi.deleteEvent(deleteReq).enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                // On an HTTP error or a failed result a toast shows and local state stays
                // untouched.
                if (!response.isSuccessful()) {
                    int statusCode = response.code();
                    Toast.makeText(VideoSlowMarkerActivity.this, "删除失败:" + response.code(), Toast.LENGTH_SHORT).show();
                    return;
                }

                BaseResult<Void> result = response.body();
                if (!result.ifSuccess()) {
                    String msg = result.getMsg();
                    Toast.makeText(VideoSlowMarkerActivity.this, "删除失败:" + result.getMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Removes only the first event with this ms, but every window centred on it.
                GameEventInfoResp game = gameEvents.stream().filter(it -> Objects.equals(it.getMs(), ms)).findFirst().orElse(null);
                if (game != null) {
                    gameEvents.remove(game);
                }
                Marker markerValue = markers.remove(ms);
                markerScopeRanger.removeIf(range -> range[0] + 150 == ms);
                ImageView imageView = markerViewsMap.get(ms);
                if (imageView != null) {
                    if (markerValue == null) {
                        // 从视图中移除这个ImageView
                        farMarkerContainer.removeView(imageView);
                        nearMarkerContainer.removeView(imageView);
                    } else {
                        // The court side selects the container that holds the icon.
                        if (markerValue.getCourtSide().equalsIgnoreCase("far")) {
                            farMarkerContainer.removeView(imageView);
                        } else {
                            nearMarkerContainer.removeView(imageView);
                        }
                        markerViewsMap.remove(markerValue.getTimeMs());
                    }
                }
                // The remaining icons are re-laid, and the total label is reset to the segment
                // length.
                long[] slice = segments[currentSegmentIndex];
                long sliceDuration = slice[1] - slice[0];
                updateMarkerPositions(sliceDuration);
                tvTotalTime.setText(TimeTransformUtil.formatMs((int) sliceDuration));
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
            }
        });

    }

    private int seekBarWidth() {
        return seekBar.getWidth();
    }

    private void setPlayRange(int startMs, int stopMs) {
        // Forces a positive range: start 5000 with stop 4000 becomes 5000 through 6000.
        if (startMs < 0)
            startMs = 0;
        if (stopMs <= startMs)
            stopMs = startMs + 1000;
        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).setContinueLoadingCheckIntervalBytes(256 * 1024).createMediaSource(mediaItem);
        // ClippingMediaSource takes microseconds, so 60000 ms becomes 60000000. The clip's own
        // position 0 is the segment start, which is why seeks elsewhere are segment-relative.
        ClippingMediaSource clippingMediaSource = new ClippingMediaSource(mediaSource, startMs * 1000L, stopMs * 1000L);
        TextView durationText = findViewById(R.id.duration_text);
        int diff = (stopMs - startMs) / 1000;
        String durationStr = "共" + diff + "s";
        durationText.setText(durationStr);
        // Loops the clip. setMediaSource with true resets the position to the clip start.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setMediaSource(clippingMediaSource, true);
        player.prepare();
    }

    @UnstableApi()
    private void setupPlayer() {
        // Buffers in ms: at least 3000, at most 10000, 1000 before playback starts and 2000 after
        // a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(3000, 10000, 1000, 2000)
                .build();
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);
        handleVideoOrientation();

        // Keeps the play icon in step with playback and hides the loading indicator once the clip
        // is ready, ended or failed.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                playIc.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    hideLoadingIndicator();
                } else if (playbackState == Player.STATE_ENDED) {
                    hideLoadingIndicator();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.e(TAG, "Playback error: " + error.getMessage(), error);
                Toast.makeText(VideoSlowMarkerActivity.this, "播放错误: " + error.getMessage(), Toast.LENGTH_LONG).show();
                hideLoadingIndicator();
            }
        });
    }

    private void setupSeekbar() {
        // Icons can only be placed once the seek bar has a width. So positions are computed on the
        // first layout pass, and the listener then removes itself.
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                long[] slice = segments[currentSegmentIndex];
                long sliceDuration = slice[1] - slice[0];
                updateMarkerPositions(sliceDuration);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
    }

    private void showLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void updateMarkerPositions(long totalDuration) {
        // With no markers, or with no seek bar width yet, nothing is moved.
        if (markers.isEmpty())
            return;

        int width = seekBarWidth();
        if (width <= 0)
            return;
        int maxProgress = seekBar.getMax();

        for (Marker marker : markers.values()) {
            ImageView markerImageView = markerViewsMap.get(marker.getTimeMs());
            if (markerImageView != null) {
                long durationMs = marker.getTimeMs() - segments[currentSegmentIndex][0];
                int progress = (int) (durationMs * 1.0 / totalDuration * maxProgress);
                int iconWidth;
                if (marker.getCourtSide().equalsIgnoreCase("far")) {
                    // Far icons shift left by 5 dp and near icons by 7 dp.
                    iconWidth = (int) (5 * getResources().getDisplayMetrics().density);
                } else {
                    iconWidth = (int) (7 * getResources().getDisplayMetrics().density);
                }
                updateSingleMarkerPosition(markerImageView, progress, maxProgress, iconWidth);
            }
        }
    }

    private void updateMarkersUI() {
        long[] slice = segments[currentSegmentIndex];
        long sliceDuration = slice[1] - slice[0];
        tvTotalTime.setText(TimeTransformUtil.formatMs((int) sliceDuration));
        // Drops every old icon and view mapping, then creates one icon per current marker in the
        // container for its side.
        farMarkerContainer.removeAllViews();
        nearMarkerContainer.removeAllViews();
        markerViewsMap.clear();
        for (Marker marker : markers.values()) {
            ImageView markerImageView = createMarkerView(marker);
            markerViewsMap.put(marker.getTimeMs(), markerImageView);
            if (marker.getCourtSide().equalsIgnoreCase("far")) {
                farMarkerContainer.addView(markerImageView);
            } else {
                nearMarkerContainer.addView(markerImageView);
            }
        }
        updateMarkerPositions(sliceDuration);
    }

    private void updateMarkersUIForAddition(Marker marker) {
        // Adds and places one icon without touching the others, using the same progress formula as
        // updateMarkerPositions.
        long[] slice = segments[currentSegmentIndex];
        long sliceDuration = slice[1] - slice[0];
        ImageView markerImageView = createMarkerView(marker);
        markerViewsMap.put(marker.getTimeMs(), markerImageView);
        if (marker.getCourtSide().equalsIgnoreCase("far")) {
            farMarkerContainer.addView(markerImageView);
        } else {
            nearMarkerContainer.addView(markerImageView);
        }
        long durationMs = marker.getTimeMs() - segments[currentSegmentIndex][0];
        int progress = (int) (durationMs * 1.0 / sliceDuration * seekBar.getMax());
        int maxProgress = seekBar.getMax();
        int iconWidth;
        if (marker.getCourtSide().equalsIgnoreCase("far")) {
            iconWidth = (int) (5 * getResources().getDisplayMetrics().density);
        } else {
            iconWidth = (int) (7 * getResources().getDisplayMetrics().density);
        }
        updateSingleMarkerPosition(markerImageView, progress, maxProgress, iconWidth);
    }

    private void updateSeekBar() {
        handler.postDelayed(() -> tick(), 100);
    }

    private void updateSingleMarkerPosition(ImageView markerImageView, int progress, int maxProgress, int iconWidth) {
        int width = seekBarWidth();
        if (width <= 0 || maxProgress <= 0) {
            return;
        }
        // The near container's width is used for both sides. Example: with width 1000 px, progress
        // 503 of 1000 and a far icon at density 2, the margin is 503 - 10 = 493. Results below 0
        // become 0.
        int blockWidth = nearMarkerContainer.getWidth();
        int position = (int) (blockWidth * ((float) progress / maxProgress));

        position -= iconWidth;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) markerImageView.getLayoutParams();
        layoutParams.leftMargin = Math.max(0, position);
        markerImageView.setLayoutParams(layoutParams);
    }

    private void vibrateIfNeeded(int progress) {
        // Progress is recorded even when there is no vibrator; a vibration is a single 50 ms
        // pulse.
        if (progress == lastVibrateProgress)
            return;
        lastVibrateProgress = progress;
        if (vibrator == null) {
            return;
        }
        VibrationEffect vibrationEffect = VibrationEffect.createOneShot(50, -1);
        vibrator.vibrate(vibrationEffect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. initViews must precede initData, the handler must exist before
        // playSegment starts the tick loop, and the URI and player must be set before the clip is
        // built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_slow_marker);
        handler = new Handler(Looper.getMainLooper());
        serverApi = RetrofitClient.getClient().create(ServerApi.class);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initViews();
        initData();
        setupSeekbar();
        String uri = getIntent().getStringExtra("videoUri");
        setVideoUri(uri);
        setupPlayer();
        playSegment(currentSegmentIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler ends the tick loop before the player is released.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onDown(@NonNull MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
        // Accepts at most one fling per second, and only mostly-vertical flings faster than 1000
        // px/s. Upward (negative) goes to the next segment and wraps to 0, downward goes back and
        // wraps to the last. Example: with 5 segments, index 4 flung up becomes 0.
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
                lastScrollTime = currentTime;
                playSegment(currentSegmentIndex);
            } else if (velocityY > 1000) {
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

    @Override
    public void onLongPress(@NonNull MotionEvent e) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    @Override
    public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(@NonNull MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(@NonNull MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by a child view reach here and feed the fling detection.
        return gestureDetector.onTouchEvent(event);
    }

    public void setVideoUri(String videoUriString) {
        // 如果是content URI或标准URL，直接解析
        if (videoUriString.startsWith("content://") || videoUriString.startsWith("http")) {
            videoUri = Uri.parse(videoUriString);
        } else {
            // 否则作为文件路径处理
            videoUri = Uri.fromFile(new File(videoUriString));
        }
    }

    /**
     * One marker in full-video ms. Equality and hashCode use timeMs only, so markers at the same
     * ms are equal whatever their side or type.
     */
    public static class Marker {

        private Integer timeMs;
        private String type;
        private String courtSide;
        private int iconResId;

        public Marker(Integer timeMs, String type, String courtSide, int iconResId) {
            this.timeMs = timeMs;
            this.type = type;
            this.courtSide = courtSide;
            this.iconResId = iconResId;
        }

        public static Integer timeOf(Marker marker) {
            return marker.timeMs;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || getClass() != obj.getClass())
                return false;
            if (this == obj)
                return true;

            Marker marker = (Marker) obj;
            return Objects.equals(timeMs, marker.timeMs);
        }

        public String getCourtSide() {
            return courtSide;
        }

        public int getIconResId() {
            return iconResId;
        }

        public Integer getTimeMs() {
            return timeMs;
        }

        public String getType() {
            return type;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(timeMs.longValue());
        }
    }
}

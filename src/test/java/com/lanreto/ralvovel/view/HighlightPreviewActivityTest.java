/*
 * Drives the smart-highlight preview under Robolectric. One test checks the title for a highlight
 * type and the extras handed on to the export page. The others feed a real one-second clip from
 * the app's raw resources through the screen's player, stepping the main-looper clock alongside
 * real sleeps so the player's threads can progress. They check that no player survives an early
 * destroy, that nothing is set to play while paused or in the background, and that the time label
 * keeps moving after the page returns.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.UserProfileResp;

import app.session.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** J1: the smart-highlight preview titles itself by type and hands its four extras to the export page. */
@RunWith(RobolectricTestRunner.class)
public class HighlightPreviewActivityTest {

    /** The preview of one rally of a real one-second clip, not yet created; the host's player decodes it. */
    private static ActivityController<HighlightPreviewActivity> previewOfOneRally() throws IOException {
        // Copies the raw clip into the cache dir, replacing a copy left by an earlier test, and
        // caches an empty user profile; the single rally of 0-1000 ms spans the clip's one second.
        Context context = RuntimeEnvironment.getApplication();
        UserCache.cachedUser = new UserProfileResp();
        File video = new File(context.getCacheDir(), "match.mp4");
        try (InputStream in = context.getResources().openRawResource(R.raw.summary_year)) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent()
                .putExtra("videoId", "vd1")
                .putExtra("videoPath", video.getPath())
                .putExtra("highlightType", "CLASSIC")
                .putExtra("clipDataJson", "{\"rallies\":[[0,1000]]}");
        return Robolectric.buildActivity(HighlightPreviewActivity.class, intent);
    }

    /**
     * This can be null until the screen attaches a player, so callers check for null first.
     */
    private static Player player(HighlightPreviewActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.highlight_player_view)).getPlayer();
    }

    /** Runs the main-looper clock, which the player's threads follow, in 25 ms steps until the condition holds, at most 10 s. */
    private static void playUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 steps of 25 ms make the 10 s limit; each step sleeps in real time for the player's
        // threads, then moves the looper clock by the same 25 ms.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Checked once more after the loop, so a condition never reached fails the test instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void exportButtonOpensTheExportPageWithTheSameExtras() {
        Intent intent = new Intent()
                .putExtra("videoId", "vd1")
                .putExtra("videoPath", "/sdcard/DCIM/match.mp4")
                .putExtra("highlightType", "EPIC")
                .putExtra("clipDataJson", "{\"segments\":[[1000,3000]]}");
        HighlightPreviewActivity activity = Robolectric.buildActivity(HighlightPreviewActivity.class, intent).setup().get();
        // The type EPIC selects this title.
        assertEquals("超燃混剪", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        activity.findViewById(R.id.btn_export).performClick();
        // The four extras must arrive unchanged, the clip JSON string included, and each is
        // compared below.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HighlightExportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("vd1", next.getStringExtra("videoId"));
        assertEquals("/sdcard/DCIM/match.mp4", next.getStringExtra("videoPath"));
        assertEquals("EPIC", next.getStringExtra("highlightType"));
        assertEquals("{\"segments\":[[1000,3000]]}", next.getStringExtra("clipDataJson"));
    }

    @Test
    public void leavingWhileThePreviewIsBuiltLeavesNoPlayerBehind() throws Exception {
        ActivityController<HighlightPreviewActivity> controller = previewOfOneRally().create();
        // The page goes away before the main looper has run the built composition's callback.
        controller.destroy();
        // Reads the private executor that builds the composition; awaitTermination answers true
        // only once destroy has shut it down and its task has ended, within 10 s.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(controller.get(), "executor")).awaitTermination(10, TimeUnit.SECONDS));
        // Runs anything the finished task posted to the main looper, so a late callback that made
        // a player would show before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player(controller.get()));
    }

    @Test
    public void seekingAfterTheUserPausedDoesNotStartPlaybackAgain() throws Exception {
        HighlightPreviewActivity activity = previewOfOneRally().setup().get();
        // Waits for auto-play so the click below pauses playback rather than starting it.
        playUntil(() -> player(activity) != null && player(activity).isPlaying());
        activity.findViewById(R.id.btn_play_pause).performClick();
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // A user drag to progress 500 makes a seek, so the player goes back through getting ready.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        playUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        // One more second of looper time lets any delayed restart run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player(activity).getPlayWhenReady());
    }

    @Test
    public void thePreviewDoesNotStartPlayingWhileThePageIsInTheBackground() throws Exception {
        ActivityController<HighlightPreviewActivity> controller = previewOfOneRally().setup();
        // Left within the 500 ms before the first auto-play, which starts once the page is back.
        playUntil(() -> player(controller.get()) != null && player(controller.get()).getPlaybackState() == Player.STATE_READY);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player(controller.get()).getPlayWhenReady());
        // After the return, the deferred auto-play must start, or this wait fails.
        controller.resume();
        playUntil(() -> player(controller.get()).isPlaying());
        // Left while playback rebuffers after a seek.
        SeekBar seekBar = controller.get().findViewById(R.id.seek_bar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        // Paused right after the seek, while the player is still getting ready again.
        controller.pause();
        playUntil(() -> player(controller.get()).getPlaybackState() == Player.STATE_READY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player(controller.get()).getPlayWhenReady());
    }

    @Test
    public void theTimeLabelFollowsPlaybackAgainAfterThePageReturns() throws Exception {
        ActivityController<HighlightPreviewActivity> controller = previewOfOneRally().setup();
        playUntil(() -> player(controller.get()) != null && player(controller.get()).isPlaying());
        // The page leaves and returns while playing, and the click that follows toggles playback
        // before the label is watched.
        controller.pause().resume();
        controller.get().findViewById(R.id.btn_play_pause).performClick();
        TextView time = controller.get().findViewById(R.id.tv_current_time);
        // The one-second rally plays to its end.
        playUntil(() -> "00:00:01".equals(time.getText().toString()));
    }
}

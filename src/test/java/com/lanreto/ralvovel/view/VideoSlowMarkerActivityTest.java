package com.lanreto.ralvovel.view;

import static com.lanreto.ralvovel.view.DetailBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Hit-marker editing as VideoPlayActivity opens it: snapping onto a hit, deleting it, adding one. */
@RunWith(RobolectricTestRunner.class)
public class VideoSlowMarkerActivityTest {
    private DetailBackend backend;

    private String events() {
        try {
            return backend.get("video/event/list?merge=true&videoId=" + backend.videoId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the editor from the play screen on the second rally (4-6 s), which holds the near hit at 4.5 s. */
    private VideoSlowMarkerActivity openOnTheSecondRally() throws Exception {
        return openOnTheSecondRally(null);
    }

    /** As above, after saving a rally change (the JSON that video/rally/modify takes) if one is given. */
    private VideoSlowMarkerActivity openOnTheSecondRally(String rallyChange) throws Exception {
        backend = DetailBackend.start("WAIT_UPLOAD", true);
        if (rallyChange != null) backend.post("video/rally/modify", rallyChange);
        Context context = RuntimeEnvironment.getApplication();
        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent(context, VideoPlayActivity.class).putExtra("videoId", backend.videoId)).setup().get();
        await(() -> play.getPlayer() != null && "3".equals(((TextView) play.findViewById(R.id.tv_round_total)).getText().toString()));
        await(() -> {
            play.findViewById(R.id.edit_play_ball_button).performClick();
            return shadowOf(play).peekNextStartedActivityForResult() != null;
        });
        Intent intent = shadowOf(play).getNextStartedActivityForResult().intent;
        intent.putExtra("currentSegmentIndex", 1); // the rally 4-6 s holding the near hit at 4.5 s

        return Robolectric.buildActivity(VideoSlowMarkerActivity.class, intent).setup().get();
    }

    @Test
    public void dragSnapsOntoTheHitWhichCanBeDeletedAndAHitCanBeAdded() throws Exception {
        VideoSlowMarkerActivity a = openOnTheSecondRally();
        SeekBar bar = a.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

        // 240‰ of 4000-6000 is 4480 ms, within 150 ms of the hit: the bar snaps to 250‰ and vibrates
        drag.onProgressChanged(bar, 240, true);
        assertEquals(250, bar.getProgress());
        assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_delete_marker).getVisibility());

        a.findViewById(R.id.btn_delete_marker).performClick();
        await(() -> !events().contains("\"ms\":4500"));

        // far from any hit the add buttons come back; a near hit is added at the playing position
        drag.onProgressChanged(bar, 0, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_add_near_marker).getVisibility());
        a.findViewById(R.id.btn_add_near_marker).performClick();
        await(() -> events().contains("\"courtSide\":\"near\",\"ms\":4000"));
        assertFalse(events().contains("\"ms\":4500"));
    }

    @Test
    public void anAddedHitIsStillMarkedAfterSwipingToAnotherRallyAndBack() throws Exception {
        VideoSlowMarkerActivity a = openOnTheSecondRally();
        a.findViewById(R.id.btn_add_near_marker).performClick(); // at the rally start, 4 s
        await(() -> VideoSlowMarkerActivity.findMarkerNear(a, 4000) != null);

        a.onFling(null, null, 0, -2000); // swipe up: the third rally
        Thread.sleep(1100); // past the one-swipe-per-second limit, which reads the wall clock
        a.onFling(null, null, 0, 2000); // swipe down: back to the second
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_round_number)).getText().toString());
        assertNotNull(VideoSlowMarkerActivity.findMarkerNear(a, 4000));
    }

    @Test
    public void aHitAtTheStartOfARallyThatOverlapsThePreviousOneCanBeDeleted() throws Exception {
        // The third rally now starts at 4.6 s, within 150 ms of the second rally's hit at 4.5 s.
        VideoSlowMarkerActivity a = openOnTheSecondRally("{\"id\":3,\"startMs\":4600}");
        a.onFling(null, null, 0, -2000); // swipe up: the third rally, 4.6-9 s
        a.findViewById(R.id.btn_add_near_marker).performClick(); // at its start, 4.6 s
        await(() -> VideoSlowMarkerActivity.getMarkerViewsMap(a).get(4600) != null);

        SeekBar bar = a.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_delete_marker).getVisibility());
    }
}

/*
 * Starts VideoChangeRallyActivity with an item JSON of three rallies and a video duration, then
 * checks the round counter, the choose button and the result handed back on back. The second test
 * starts on the last rally to check how its shown length is cut at the end of the video.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing the highlight rally of a video for an AI summary. */
@RunWith(RobolectricTestRunner.class)
public class VideoChangeRallyActivityTest {
    /**
     * Three rallies of 2000 ms each, starting at 1000, 4000 and 7000 ms, in a video of 8000 ms
     * with rally 1 selected.
     */
    private static final String ITEM = "{\"fileName\":\"match.mp4\",\"duration\":8000,\"selectedRallyNumber\":1,"
            + "\"videoPath\":\"/sdcard/match.mp4\",\"rallies\":["
            + "{\"id\":1,\"rallyOrder\":1,\"startMs\":1000,\"endMs\":3000},"
            + "{\"id\":2,\"rallyOrder\":2,\"startMs\":4000,\"endMs\":6000},"
            + "{\"id\":3,\"rallyOrder\":3,\"startMs\":7000,\"endMs\":9000}]}";

    @Test
    public void nextRallyIsChosenAndReturned() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoChangeRallyActivity.class)
                .putExtra("item", ITEM);
        VideoChangeRallyActivity a = Robolectric.buildActivity(VideoChangeRallyActivity.class, intent).setup().get();
        TextView choose = a.findViewById(R.id.btn_choose_rally);
        // The rally already selected shows 已选择本回合.
        assertEquals("已选择本回合", choose.getText().toString());
        assertEquals("3", ((TextView) a.findViewById(R.id.tv_round_total)).getText().toString());

        // onFling is called directly with null events; a negative Y velocity counts as an upward
        // swipe.
        a.onFling(null, null, 0, -2000); // swipe up: next rally
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_round_number)).getText().toString());
        assertEquals("选择本回合", choose.getText().toString());
        choose.performClick();
        // Once chosen, the button is disabled.
        assertFalse(choose.isEnabled());

        a.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Going back returns RESULT_OK with rally 2 as selectedRallyNumber.
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("selectedRallyNumber", 0));
    }

    @Test
    public void lastRallyEndsWithTheVideo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoChangeRallyActivity.class)
                .putExtra("item", ITEM.replace("\"selectedRallyNumber\":1", "\"selectedRallyNumber\":3"));
        // Rally 3 starts at 7000 ms, so its shown length is 8000 − 7000 = 1000 ms, 1s, not 9000 −
        // 7000.
        VideoChangeRallyActivity a = Robolectric.buildActivity(VideoChangeRallyActivity.class, intent).setup().get();
        // the third rally runs to 9 s but the video (duration in ms) ends at 8 s
        assertEquals("共1s", ((TextView) a.findViewById(R.id.duration_text)).getText().toString());
    }
}

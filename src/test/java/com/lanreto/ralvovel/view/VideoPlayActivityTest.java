/*
 * Drives VideoPlayActivity under Robolectric against a DetailBackend that each test starts afresh,
 * and waits until the player exists and the round total reads 3 before any assertion. Each test
 * clicks the screen's controls, then checks either the activity's own state or the backend's
 * detail JSON. That state includes segments, current index and view visibility, plus the private
 * markSet and eventList, which are read by reflection. Results that arrive later are polled with
 * await, while work posted to the main looper, such as sheets and dialogs, is run with idle().
 * Every test must call open first, because it assigns the backend field that later assertions
 * read.
 */
package com.lanreto.ralvovel.view;

import static com.lanreto.ralvovel.view.DetailBackend.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Set;

/** VideoPlayActivity against the stand-in backend: rallies, the rally sheet, mark, delete, edit, slow motion, export. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    /**
     * Replaced by each open call; tests read it afterwards for the saved detail JSON and the local
     * video file.
     */
    private DetailBackend backend;

    /**
     * Every test uses the "import" source except the one for recorded videos, which passes
     * "record".
     */
    private VideoPlayActivity open() throws Exception {
        return open("import");
    }

    private VideoPlayActivity open(String source) throws Exception {
        // The third argument picks the video's source. The tests expect the result to hold three
        // rallies at 1000-3000, 4000-6000 and 7000-9000 ms, and a near hit at 4500 ms.
        backend = DetailBackend.start("WAIT_UPLOAD", true, source);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("videoId", backend.videoId);
        VideoPlayActivity a = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // The rallies load after setup returns, so a round total of 3 is the sign that segments
        // can be asserted right away.
        await(() -> a.getPlayer() != null && "3".equals(text(a, R.id.tv_round_total)));
        return a;
    }

    private static String text(VideoPlayActivity a, int id) {
        // Fails with ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs everything posted to the main looper, which is needed after a click that shows a
        // sheet or dialog before that UI can be found.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the screen, made accessible. */
    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on VideoPlayActivity itself, so renaming
        // markSet or eventList breaks these tests with NoSuchFieldException.
        Field f = VideoPlayActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The cast is unchecked: a field of another element type only fails later, when an element is
     * used.
     */
    @SuppressWarnings("unchecked")
    private static Set<Integer> markSet(VideoPlayActivity a) throws Exception {
        return (Set<Integer>) field("markSet").get(a);
    }

    @Test
    public void ralliesBecomeSegmentsAndTheSheetPlaysThePickedOne() throws Exception {
        VideoPlayActivity a = open();
        // Rallies become {startMs, endMs} pairs in milliseconds, in rally order.
        assertArrayEquals(new long[][]{{1000, 3000}, {4000, 6000}, {7000, 9000}}, a.getSegments());
        assertEquals("1", text(a, R.id.tv_round_number));

        a.findViewById(R.id.tv_round_total).performClick();
        idle();
        assertTrue(a.roundSelectionBottomSheet.isAdded());
        RecyclerView list = a.roundSelectionBottomSheet.getView().findViewById(R.id.recyclerView);
        // A RecyclerView creates view holders only once it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        // Adapter position 2 is the third rally (7000-9000 ms). The index shown is one-based, so
        // it reads "3", and the duration is 9000 - 7000 = 2 s.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.round_item).performClick();
        idle();
        assertEquals(2, a.getCurrentSegmentIndex());
        assertEquals("3", text(a, R.id.tv_round_number));
        assertEquals("共2s", text(a, R.id.duration_text));
    }

    @Test
    public void markFlagsTheRallyOnTheServer() throws Exception {
        VideoPlayActivity a = open();
        a.findViewById(R.id.btn_mark).performClick();
        await(() -> "已标记".equals(text(a, R.id.mark_status)));
        // The check is a plain substring match, so it depends on the key order and the absence of
        // spaces in the backend's JSON.
        assertTrue(backend.detail().contains("\"rallyOrder\":1,\"startMs\":1000,\"endMs\":3000,\"favorite\":true"));
    }

    @Test
    public void deleteDropsTheRallyAndPlaysTheNext() throws Exception {
        VideoPlayActivity a = open();
        a.findViewById(R.id.btn_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation the total drops to 2. The former second rally moves to index 0,
        // so the round number still reads "1".
        await(() -> "2".equals(text(a, R.id.tv_round_total)));
        assertArrayEquals(new long[][]{{4000, 6000}, {7000, 9000}}, a.getSegments());
        assertEquals(2, a.getVideoResp().getGameRallies().size());
        assertEquals("1", text(a, R.id.tv_round_number));
        String detail = backend.detail();
        // The 4000 ms rally must still be present and the 1000 ms one gone.
        assertTrue(detail.contains("\"startMs\":4000") && !detail.contains("\"startMs\":1000"));
    }

    @Test
    public void editSavesNewBoundsAndCancelBringsTheEffectButtonsBack() throws Exception {
        VideoPlayActivity a = open();
        a.findViewById(R.id.btn_clip).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.editor_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.effect_area).getVisibility());
        // The editor opens on the first rally, 3000 - 1000 = 2 s.
        assertEquals("共2s", ((TextView) a.getEditorView().findViewById(R.id.duration_text)).getText().toString());

        // Cancelling swaps the editor back out for the effect buttons.
        a.findViewById(R.id.btn_cancel_edit).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.editor_container).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.effect_area).getVisibility());

        // the rally may grow into the gap before the next one: the start slider goes from 1 s to 0 s
        a.findViewById(R.id.btn_clip).performClick();
        com.google.android.material.slider.Slider start = a.getEditorView().findViewById(R.id.slider_start);
        // Focus is requested first so the key press is handled by the slider.
        start.requestFocus();
        // One left step moves the start from 1000 to 0 ms, and the end stays at 3000.
        start.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        assertArrayEquals(new int[]{0, 3000}, a.getEditorView().getSelectedRange());
        a.findViewById(R.id.btn_save).performClick();
        // Saving is asynchronous, so the test waits for segment 0 to change before reading the
        // backend.
        await(() -> a.getSegments()[0][0] == 0);
        assertTrue(backend.detail().contains("\"rallyOrder\":1,\"startMs\":0,\"endMs\":3000"));
    }

    @Test
    public void resetPutsSubSecondBoundsBackOnTheSliders() throws Exception {
        VideoPlayActivity a = open();
        // The test relies on this write into the returned array reaching the editor opened next.
        a.getSegments()[0] = new long[]{1500, 2700}; // a rally found at 1.5-2.7 s
        a.findViewById(R.id.btn_clip).performClick();
        VideoSegmentEditor2View editor = a.getEditorView();
        editor.findViewById(R.id.reset_button).performClick();
        // The bitmap only gives the slider a 720x100 canvas to draw on.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(720, 100, android.graphics.Bitmap.Config.ARGB_8888);
        editor.findViewById(R.id.slider_start).draw(new android.graphics.Canvas(bitmap)); // the slider checks its value when drawn
        // The bounds must come back exactly, not rounded to whole seconds.
        assertArrayEquals(new int[]{1500, 2700}, editor.getSelectedRange());
    }

    @Test
    public void nearHitsSlowDownAroundEachHitUntilCancelled() throws Exception {
        VideoPlayActivity a = open();
        a.findViewById(R.id.effect_button).performClick();
        idle();
        // The sheet can only be found by its tag after idle() has run the fragment commit.
        EffectOptionBottomSheet sheet = (EffectOptionBottomSheet) a.getSupportFragmentManager().findFragmentByTag("EFFECT_OPTION");
        sheet.getView().findViewById(R.id.btn_near_only).performClick();
        sheet.getView().findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.clean_slow).getVisibility());
        assertEquals("近击球慢放", text(a, R.id.clean_slow_text));
        // the near hit at 4500 ms starts its 1 s slow window 900 ms early, at the 3600 ms bucket
        assertEquals(Set.of(3600), markSet(a));

        // Cancelling hides the slow-motion bar. The effect type is then switched to FAR and the
        // marks are rebuilt; setEffectEventType must come before dispatchSetEventMark.
        a.findViewById(R.id.clean_slow_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.clean_slow).getVisibility());
        a.setEffectEventType("FAR");
        a.dispatchSetEventMark();
        assertTrue(markSet(a).isEmpty()); // no far hits in this video
    }

    @Test
    public void effectWithoutAnEventListMarksNothing() throws Exception {
        VideoPlayActivity a = open();
        field("eventList").set(a, null); // as when video/event/list failed
        a.setEffectEventType("ALL");
        // With a null event list the dispatch must leave markSet empty rather than fail.
        a.dispatchSetEventMark();
        assertTrue(markSet(a).isEmpty());
    }

    @Test
    public void exportCurrentRallyAndHitEditorAreReachedFromTheControls() throws Exception {
        VideoPlayActivity a = open();
        a.findViewById(R.id.btn_export).performClick();
        // The export dialog's rally item starts ExportSettingsActivity, which the shadow records
        // instead of launching.
        ShadowDialog.getLatestDialog().findViewById(R.id.export_rally).performClick();
        Intent export = shadowOf(a).getNextStartedActivity();
        assertEquals(ExportSettingsActivity.class.getName(), export.getComponent().getClassName());
        assertTrue(export.getStringExtra("rallies").contains("\"startMs\":1000"));
        // videoUri carries the backend's local file path as a plain absolute path.
        assertEquals(backend.localVideo.getAbsolutePath(), export.getStringExtra("videoUri"));

        // The hit editor button is used only after eventList has loaded, because the intent it
        // starts carries that list.
        await(() -> markSetLoaded(a));
        a.findViewById(R.id.edit_play_ball_button).performClick();
        ShadowActivity.IntentForResult marker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VideoSlowMarkerActivity.class.getName(), marker.intent.getComponent().getClassName());
        // The first rally is current, so the index passed is 0.
        assertEquals(0, marker.intent.getIntExtra("currentSegmentIndex", -1));
        assertTrue(marker.intent.getStringExtra("eventList").contains("\"ms\":4500"));
    }

    private static boolean markSetLoaded(VideoPlayActivity a) {
        // Checked reflective exceptions are wrapped in an unchecked AssertionError so the check
        // can serve as a plain boolean condition for await.
        try {
            return field("eventList").get(a) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    @Test
    public void recordedVideoWithoutHitsOffersAiHitDetectionInsteadOfEffects() throws Exception {
        // A recorded video gets no effect sheet at all. Instead a framework
        // android.app.AlertDialog appears, found through ShadowAlertDialog; the delete test uses
        // the androidx dialog instead.
        VideoPlayActivity a = open("record");
        a.findViewById(R.id.effect_button).performClick();
        idle();
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("EFFECT_OPTION"));
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("不能进行特效处理", shadowOf(ask).getTitle().toString());
    }
}

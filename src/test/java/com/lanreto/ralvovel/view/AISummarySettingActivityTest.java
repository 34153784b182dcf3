/*
 * Tests AISummarySettingActivity for a new summary and for an edited one. Each edit test starts
 * its own backend, gives vd1 a cover, saves a summary and opens the activity with that summary id.
 * generate keeps tapping the pro button until a confirm dialog shows, confirms it and returns the
 * intent started next. reauthorise makes the saved video's metadata read throw a
 * SecurityException, answers the re-authorise button and its dialog, then returns a moved copy
 * from the picker. The other tests check the picker intent and that picks are read in the
 * background, and that leaving early or mid-read does not crash.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** J6: a new AI summary starts at the video picker; an edited one is saved and opens the summary page. */
@RunWith(RobolectricTestRunner.class)
public class AISummarySettingActivityTest {

    @Test
    public void newSummaryOpensTheVideoPicker() {
        // With no videoId extra the activity treats the summary as new and opens a picker at once.
        AISummarySettingActivity activity = Robolectric.setupActivity(AISummarySettingActivity.class);
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent carries the document request inside EXTRA_INTENT, so the asserts read
        // that inner intent.
        Intent document = picked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        assertEquals("video/*", document.getType());
        assertTrue(document.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void editedSummaryIsSavedAndOpensTheSummaryPage() throws Exception {
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            // vd1 gets a cover URL on port 9 of the loopback; the cover test later expects this
            // exact string in the saved summary.
            backend.post("video/cover/update", "{\"videoId\":\"vd1\",\"videoCover\":\"http://127.0.0.1:9/cover.jpg\"}");
            String summaryId = backend.summary("{\"rallies\":[{\"sourceVideoId\":\"vd1\",\"startMs\":1000,\"endMs\":3000},"
                    + "{\"sourceVideoId\":\"vd1\",\"startMs\":4000,\"endMs\":6000}]}");
            Intent next = generate(Robolectric.buildActivity(AISummarySettingActivity.class,
                    new Intent().putExtra("videoId", summaryId)).setup().get());

            assertEquals(AISummaryActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(summaryId, next.getStringExtra("videoId"));
            // withAi set to true is what makes the summary page fetch the AI text.
            assertTrue(next.getBooleanExtra("withAi", false));
            // Reading the detail back from the server shows that the second rally, which starts at
            // 4000 ms, was saved by generation.
            assertTrue(backend.get("video/detail?videoId=" + summaryId).contains("\"startMs\":4000"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void editedSummaryIsSavedWithItsFirstVideosCover() throws Exception {
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            backend.post("video/cover/update", "{\"videoId\":\"vd1\",\"videoCover\":\"http://127.0.0.1:9/cover.jpg\"}");
            String summaryId = backend.summary("{\"rallies\":[{\"sourceVideoId\":\"vd1\",\"startMs\":1000,\"endMs\":3000}]}");
            generate(Robolectric.buildActivity(AISummarySettingActivity.class,
                    new Intent().putExtra("videoId", summaryId)).setup().get());
            // The summary was saved without a cover, so a cover in its detail must have been taken
            // from vd1, its first video.
            assertTrue(backend.get("video/detail?videoId=" + summaryId).contains("\"videoCover\":\"http://127.0.0.1:9/cover.jpg\""));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void reauthorisedVideoOfASavedSummaryGetsItsRallyMatchedAgain() throws Exception {
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            AISummarySettingActivity activity = reauthorise(backend).get();
            TextView rally = activity.findViewById(R.id.tv_selected_rally);
            // The label names three rallies and rally #1, and it only appears once the moved copy
            // has been read and matched again.
            DetailBackend.await(() -> rally.getText().toString().equals("已从 3个 回合中选取回合 #1 作为精彩回合"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void leavingWhileAReauthorisedVideoIsReadDoesNotCrash() throws Exception {
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            ActivityController<AISummarySettingActivity> controller = reauthorise(backend);
            // The user leaves once the new path is on the server and the re-read has handed back
            // to the main thread, before the main thread takes it up.
            long end = System.currentTimeMillis() + 20_000;
            // The loop waits, for at most 20 s, until the server detail holds the moved path and
            // the main looper has a queued message, which means the re-read has posted back but
            // not yet run.
            while (!(backend.detail().contains("moved.mp4") && !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The final idle runs that queued hand-back on an activity that is already finished
            // and destroyed, and it must not throw.
            controller.get().finish();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            backend.stop();
        }
    }

    @Test
    public void leavingBeforeTheSavedSummaryArrivesDoesNotCrash() throws Exception {
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            String summaryId = backend.summary("{\"rallies\":[{\"sourceVideoId\":\"vd1\",\"startMs\":1000,\"endMs\":3000}]}");
            ActivityController<AISummarySettingActivity> controller = Robolectric.buildActivity(AISummarySettingActivity.class,
                    new Intent().putExtra("videoId", summaryId)).create().start().resume();
            DetailBackend.leaveBeforeTheAnswers(controller);
            // Nothing was listed, so the button keeps its label without a count.
            assertEquals("添加视频", ((TextView) controller.get().findViewById(R.id.add_video)).getText().toString());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void pickedVideosAreReadOffTheMainThread() throws Exception {
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            AISummarySettingActivity activity = Robolectric.setupActivity(AISummarySettingActivity.class);
            // The picker is answered with the backend's local video as a single URI.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backend.localVideo)));
            // The pick returns at once; the video joins the list when its read hands back to the main thread.
            TextView count = activity.findViewById(R.id.add_video);
            // Right after the pick the count still shows zero of twelve, because the read has not
            // posted back yet.
            assertEquals("添加视频 (0/12)", count.getText().toString());
            DetailBackend.await(() -> count.getText().toString().equals("添加视频 (1/12)"));
        } finally {
            backend.stop();
        }
    }

    /** Opens a saved summary whose video's read permission has lapsed, and re-authorises that video with a moved copy. */
    private static ActivityController<AISummarySettingActivity> reauthorise(DetailBackend backend) throws Exception {
        // The saved video's read permission has lapsed, so its card fails on opening.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(backend.localVideo)), new SecurityException("permission lapsed"));
        String summaryId = backend.summary("{\"rallies\":[{\"sourceVideoId\":\"vd1\",\"startMs\":1000,\"endMs\":3000}]}");
        ActivityController<AISummarySettingActivity> controller = Robolectric.buildActivity(AISummarySettingActivity.class,
                new Intent().putExtra("videoId", summaryId)).setup();
        AISummarySettingActivity activity = controller.get();
        // The re-authorise button only becomes visible once the card's read has failed.
        DetailBackend.await(() -> activity.findViewById(R.id.btn_reauth_video).isShown());
        activity.findViewById(R.id.btn_reauth_video).performClick();
        DetailBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click, so the activity starts the picker that is answered
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy goes into the same folder under a new name, so its URI differs from the saved
        // one; the leaving test waits for this name to appear on the server.
        File moved = new File(backend.localVideo.getParent(), "moved.mp4");
        Files.copy(backend.localVideo.toPath(), moved.toPath());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(moved)));
        return controller;
    }

    /** Confirms generation once the saved clips are matched again; answers the screen opened next. */
    private static Intent generate(AISummarySettingActivity activity) throws Exception {
        // The saved clips are matched again to their videos' rallies in the background first.
        long end = System.currentTimeMillis() + 20_000;
        // Generate is tapped again each round because no dialog appears until the clips are
        // matched. Each round moves the clock 300 ms, with a 20 s bound.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
            activity.findViewById(R.id.btn_generate_summary_pro).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getNextStartedActivity removes the intent from the queue, so the lambda stores it in
        // this array instead of calling it a second time.
        Intent[] next = new Intent[1];
        DetailBackend.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}

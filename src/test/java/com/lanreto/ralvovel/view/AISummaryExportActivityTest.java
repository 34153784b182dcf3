/*
 * Tests AISummaryExportActivity on a one-rally summary that setUp saves. The first test waits for
 * a held wake lock, then turns the looper until either result panel shows, and expects the error
 * panel with the lock released. The other two tests tear the activity down early, either before
 * the summary answer or while its first frame is being read. They check that no wake lock was ever
 * taken, or that the preview stayed empty.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import okhttp3.OkHttpClient;

/** J7: the summary export reads the summary from the server and runs one Transformer pass under a wake lock. */
@RunWith(RobolectricTestRunner.class)
public class AISummaryExportActivityTest {
    private DetailBackend backend;
    private String summaryId;

    @Before
    public void setUp() throws Exception {
        backend = DetailBackend.start("LOCAL", true);
        // The body has no name and no cover, which the third test relies on so that the answer
        // starts a first-frame read.
        summaryId = backend.summary("{\"rallies\":[{\"sourceVideoId\":\"vd1\",\"startMs\":1000,\"endMs\":3000}]}");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void exportRunsOnTheServersSummary() throws Exception {
        AISummaryExportActivity activity = Robolectric.buildActivity(AISummaryExportActivity.class,
                new Intent().putExtra("videoId", summaryId)).setup().get();
        // A held wake lock shows that the export has begun; waiting for it first keeps the loop
        // below from ending before the pass starts.
        DetailBackend.await(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        // The pass gets up to 60 s to show either panel, and each round moves the looper clock 200
        // ms.
        long end = System.currentTimeMillis() + 60_000;
        View error = activity.findViewById(R.id.error_layout);
        View success = activity.findViewById(R.id.success_layout);
        while (error.getVisibility() != View.VISIBLE && success.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // The host has no decoder, so the one Transformer pass ends in its error panel.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("导出失败", ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        // The lock must be released once the pass has ended in its error panel.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leavingBeforeTheSummaryArrivesStartsNoExport() throws Exception {
        ActivityController<AISummaryExportActivity> controller = Robolectric.buildActivity(AISummaryExportActivity.class,
                new Intent().putExtra("videoId", summaryId)).create().start().resume();
        // After the controller leaves early there is no wake lock at all, so no export was
        // started.
        DetailBackend.leaveBeforeTheAnswers(controller);
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void leavingWhileTheFirstFrameIsReadDoesNotCrash() throws Exception {
        ActivityController<AISummaryExportActivity> controller = Robolectric.buildActivity(AISummaryExportActivity.class,
                new Intent().putExtra("videoId", summaryId)).create().start().resume();
        // The summary has no cover, so its answer starts reading the first frame of its video; the
        // user taps cancel right after that answer is shown, before the frame is handed back.
        OkHttpClient http = (OkHttpClient) RetrofitClient.getClient().callFactory();
        // Once OkHttp has no call in flight, the summary answer has been received, and its
        // callback waits on the main looper because this test has not idled it yet.
        while (http.dispatcher().runningCallsCount() > 0) {
            Thread.sleep(20);
        }
        // The cancel click and the whole teardown run in one posted task, so no other queued
        // message can run between them.
        new Handler(Looper.getMainLooper()).post(() -> {
            controller.get().findViewById(R.id.btn_cancel).performClick();
            controller.pause().stop().destroy();
        });
        // Twenty idles with 50 ms sleeps, about one second in all, give the frame read time to
        // finish and post back to the destroyed activity.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // An empty preview shows that the late frame was dropped and never set on the destroyed
        // screen.
        assertNull(((ImageView) controller.get().findViewById(R.id.video_preview)).getDrawable());
    }
}

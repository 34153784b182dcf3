package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;
import com.lanreto.ralvovel.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J6: a new AI summary starts at the video picker; an edited one is saved and opens the summary page. */
@RunWith(RobolectricTestRunner.class)
public class AISummarySettingActivityTest {

    @Test
    public void newSummaryOpensTheVideoPicker() {
        AISummarySettingActivity activity = Robolectric.setupActivity(AISummarySettingActivity.class);
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        Intent document = picked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        assertEquals("video/*", document.getType());
        assertTrue(document.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    private static String post(DetailBackend backend, String path, String json) throws Exception {
        Request request = new Request.Builder().url(backend.api + path).header("Authorization", DetailBackend.TOKEN)
                .post(RequestBody.create(json, MediaType.parse("application/json"))).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void editedSummaryIsSavedAndOpensTheSummaryPage() throws Exception {
        DetailBackend backend = DetailBackend.start("LOCAL", true);
        try {
            post(backend, "video/cover/update", "{\"videoId\":\"vd1\",\"videoCover\":\"http://127.0.0.1:9/cover.jpg\"}");
            String summaryId = JsonParser.parseString(post(backend, "video/summary-video/upsert",
                    "{\"rallies\":[{\"sourceVideoId\":\"vd1\",\"startMs\":1000,\"endMs\":3000},"
                            + "{\"sourceVideoId\":\"vd1\",\"startMs\":4000,\"endMs\":6000}]}"))
                    .getAsJsonObject().getAsJsonObject("data").get("videoId").getAsString();
            AISummarySettingActivity activity = Robolectric.buildActivity(AISummarySettingActivity.class,
                    new Intent().putExtra("videoId", summaryId)).setup().get();

            // The saved clips are matched again to their videos' rallies in the background first.
            long end = System.currentTimeMillis() + 20_000;
            while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
                activity.findViewById(R.id.btn_generate_summary_pro).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                Thread.sleep(50);
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] next = new Intent[1];
            DetailBackend.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);

            assertEquals(AISummaryActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(summaryId, next[0].getStringExtra("videoId"));
            assertTrue(next[0].getBooleanExtra("withAi", false));
            assertTrue(backend.get("video/detail?videoId=" + summaryId).contains("\"startMs\":4000"));
        } finally {
            backend.stop();
        }
    }
}

package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lanreto.ralvovel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** J4: the exported video goes to the system share sheet with the server's DouYin share text. */
@RunWith(RobolectricTestRunner.class)
public class HighlightShareActivityTest {
    private DetailBackend backend;

    @Before
    public void setUp() throws Exception {
        // Local backup state with the file on the device; the server state is new for each test.
        backend = DetailBackend.start("LOCAL", true);
        // FileProvider caches its roots per authority, and each test gets new external dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is a static map, read with a null target and emptied so its roots are rebuilt
        // for this test's directories.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void systemShareCarriesTheVideoAndTheShareText() throws Exception {
        // Built but not set up, only to learn the external files dir, so the video file exists
        // before the real screen opens.
        HighlightShareActivity activity = Robolectric.buildActivity(HighlightShareActivity.class).get();
        File video = new File(activity.getExternalFilesDir(null), "tennis_vd1.mp4");
        Files.write(video.toPath(), new byte[16]);
        Intent intent = new Intent().putExtra("filePath", video.getAbsolutePath()).putExtra("videoId", "vd1");
        activity = Robolectric.buildActivity(HighlightShareActivity.class, intent).setup().get();

        activity.findViewById(R.id.btn_share_system).performClick();
        // Effectively final copy for the lambda; the one-slot array below carries the started
        // intent out of it.
        HighlightShareActivity shown = activity;
        Intent[] chooser = new Intent[1];
        // Polled while the main looper runs, because the chooser is not yet started when the click
        // returns.
        DetailBackend.await(() -> (chooser[0] = shadowOf(shown).getNextStartedActivity()) != null);

        // The chooser carries the send intent in its EXTRA_INTENT extra.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        assertEquals("我的网球高光时刻 用网球记录App剪出的精彩回合 #网球 #网球高光 #运动记录", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

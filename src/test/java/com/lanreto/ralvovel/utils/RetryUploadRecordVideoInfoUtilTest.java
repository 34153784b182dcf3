package com.lanreto.ralvovel.utils;

import static com.lanreto.ralvovel.TestServer.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanreto.ralvovel.TestServer;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;
import com.lanreto.ralvovel.api.resp.VideoResp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J4 against the stand-in backend: a recording cached for later is sent (init, basic update, cover,
 * point file) and leaves the cache; one the server refuses stays cached and is reported as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryUploadRecordVideoInfoUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.signOut();
    }

    /** A recording as Camera2VideoActivity leaves it: the video file and the tracker's point file. */
    private InitVideo4ClientReq recording(String id) throws Exception {
        File video = tmp.newFile(id + ".mp4");
        Files.write(video.toPath(), new byte[2048]);
        File points = tmp.newFile("point-" + id + ".mp4.txt");
        Files.write(points.toPath(), "960.0 540.0 30\n980.0 530.0 31\n1000.0 520.0 32\n".getBytes(StandardCharsets.UTF_8));
        InitVideo4ClientReq req = new InitVideo4ClientReq();
        req.setVideoId(id);
        req.setTitle(id + ".mp4");
        req.setVideoPath(video.getAbsolutePath());
        req.setPointFilePath(points.getAbsolutePath());
        req.setVideoSource("record");
        req.setVideoSize(2048L);
        req.setVideoDuration(4000L);
        return req;
    }

    /** Runs the retry off the main thread, as the home header does, while the main looper delivers answers. */
    private Boolean retry() throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        new Thread(() -> RetryUploadRecordVideoInfoUtil.checkAndUploadPendingVideos(
                RuntimeEnvironment.getApplication(), result::set)).start();
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void cachedRecordingIsSentAndLeavesTheCache() throws Exception {
        TestServer.signIn("13900000031");
        RetryUploadRecordVideoInfoUtil.cacheVideoInfoForLaterUpload(recording("VCR31"));
        assertEquals(1, RetryUploadRecordVideoInfoUtil.cacheNumber());

        // no cover frame on this host: the point file still goes up
        assertEquals(Boolean.TRUE, retry());
        assertEquals(0, RetryUploadRecordVideoInfoUtil.cacheNumber());
        VideoResp video = RetrofitClient.getClient().create(ServerApi.class).getVideoDetail("VCR31").execute().body().getData();
        assertEquals("record", video.getVideoSource());
        assertEquals(Integer.valueOf(3), video.getType());
    }

    @Test
    public void refusedRecordingStaysCachedAndReportsFailure() throws Exception {
        // no session: the server answers but refuses video/init/for-client
        RetryUploadRecordVideoInfoUtil.cacheVideoInfoForLaterUpload(recording("VCR32"));
        assertEquals(Boolean.FALSE, retry());
        assertEquals(1, RetryUploadRecordVideoInfoUtil.cacheNumber());
        assertTrue(prefs().getString("pending_upload_VCR32", "").contains("\"pointFilePath\""));
    }
}

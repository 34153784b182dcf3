package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.VideoResp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

/**
 * J8/J9 against the stand-in backend: a picked match video (its tracks given to the shadow
 * MediaExtractor: 16-bit PCM audio at 44.1 kHz, as no codec runs here) goes through
 * AudioProcessingHelper's server path (pre-check, WAV extraction, 16 kHz resampling, init, chunk
 * upload, rally polling, cover) to the detail screen with the backup notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordActivityImportTest.PlatformMediaExtractor.class)
public class RecordActivityImportTest {

    /**
     * The shadow MediaExtractor leaves the buffer's position after the sample it read; Android
     * (API 21+) sets position to the offset and limit to offset + size, which the app relies on.
     */
    @Implements(MediaExtractor.class)
    public static class PlatformMediaExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            int size = super.readSampleData(buffer, offset);
            if (size >= 0) {
                buffer.position(offset);
                buffer.limit(offset + size);
            }
            return size;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AccountBackend.start();
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        AccountBackend.signIn("13900000041");
    }

    /** 5 s of quiet stereo court noise with a ball hit (a 20 ms burst) every 0.8 s. */
    private static byte[] matchAudio() {
        int rate = 44100, frames = rate * 5;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        Random random = new Random(7);
        for (int i = 0; i < frames; i++) {
            double t = (double) i / rate;
            double sinceHit = (t - 0.5) % 0.8;
            boolean hit = t >= 0.5 && sinceHit < 0.02;
            short s = (short) ((random.nextDouble() - 0.5) * (hit ? 40000 : 400));
            pcm.putShort(s).putShort(s);
        }
        return pcm.array();
    }

    /** A 5 s match video in the temporary folder: a video track and the match's audio track. */
    private Uri matchVideo(String name, int size) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), new byte[size]);
        Uri uri = Uri.fromFile(file);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        video.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
        ShadowMediaExtractor.addTrack(source, video, new byte[64]);
        ShadowMediaExtractor.addTrack(source, audio, matchAudio());
        return uri;
    }

    /** Picks the video in the record screen and returns the screen it then opens. */
    private static Intent pickAndWaitForNextScreen(Uri uri) throws Exception {
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        activity.findViewById(R.id.tv_file_video).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity(); // the picker itself
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        assertTrue(AccountBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pickedVideoIsAnalysedOnTheServerAndOpensItsDetail() throws Exception {
        Uri uri = matchVideo("rally-match.mp4", 1024);
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), uri, 1_000_000L,
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

        Intent detail = pickAndWaitForNextScreen(uri);
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("noticeBak", false));

        VideoResp saved = RetrofitClient.getClient().create(ServerApi.class)
                .getVideoDetail(detail.getStringExtra("videoId")).execute().body().getData();
        assertEquals("rally-match.mp4", saved.getVideoName());
        assertEquals("ANALYZED", saved.getVideoStatus());
        assertTrue(saved.getVideoCover() != null);
    }

    /** No frame for the cover: the analysed video still opens its detail, only without a cover. */
    @Test
    public void videoWithoutACoverFrameStillOpensItsDetail() throws Exception {
        Uri uri = matchVideo("no-frame-match.mp4", 2048);

        assertEquals(VideoDetailActivity.class.getName(),
                pickAndWaitForNextScreen(uri).getComponent().getClassName());
    }
}

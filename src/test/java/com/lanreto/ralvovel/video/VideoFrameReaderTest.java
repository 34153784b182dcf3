package com.lanreto.ralvovel.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Frame numbers stay the frames' numbers in the video across rallies, decoded through or sought. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyntheticVideo.class)
public class VideoFrameReaderTest {

    /** 10 s at 30 fps, a sync frame every second; frame i carries i in its first luma byte. */
    private static void installNumberedFrames() {
        byte[][] frames = new byte[300][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = SyntheticVideo.frame(16, 16, 0);
            frames[i][0] = (byte) i;
        }
        SyntheticVideo.install(frames, 16, 16, 30, 30);
    }

    /**
     * Reads the rallies ({start ms, end ms}) and returns each delivered frame as {decoded frame,
     * absolute number, rally}; each rally's last absolute number goes to lastNumbers.
     */
    private static List<int[]> read(List<Integer> lastNumbers, int[]... rallies) throws Exception {
        List<int[]> seen = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        VideoFrameReader.FrameCallback callback = new VideoFrameReader.FrameCallback() {
            public void onFrameAvailable(Object frame, Integer colorFormat, int width, int height, int absoluteFrameIndex,
                                         int rallyFrame, int totalFrames, int skippedFrames, int fps) {
                ByteBuffer b = (ByteBuffer) frame;
                seen.add(new int[]{b.get(b.position()) & 0xFF, absoluteFrameIndex, lastNumbers.size()});
            }
            public void onDecodingFinished(int absoluteFrameIndex, int totalFrames, int fps) {
                done.countDown();
            }
            public void onError(Exception e) {
                done.countDown();
            }
            public void ignoreFrame(int rallyFrame, int currentRally) {
            }
            public void onRallyFinished(int rallyIndex, int rallyFrame, int skippedFrames, int start, int absolute) {
                lastNumbers.add(absolute);
            }
        };
        VideoFrameReader reader = new VideoFrameReader(Uri.parse("file:///synthetic.mp4"), callback,
                RuntimeEnvironment.getApplication(), new AtomicLong());
        reader.startReading(Arrays.asList(rallies));
        assertTrue(done.await(30, TimeUnit.SECONDS));
        reader.stopReading();
        return seen;
    }

    @Test
    public void absoluteFrameNumbersCountEveryDecodedFrame() throws Exception {
        installNumberedFrames();
        // The first rally starts 2 s in and is decoded through from 0; the second needs a seek
        // (gap > 3 s) to the sync frame at 7 s.
        List<int[]> seen = read(new ArrayList<>(), new int[]{2000, 3000}, new int[]{7100, 8000});

        assertEquals(31 + 28, seen.size()); // frames 60..90 and 213..240
        for (int[] s : seen) {
            assertEquals("frame " + s[0] + " of rally " + s[2], s[0] + 1, s[1]);
        }
        assertEquals(60, seen.get(0)[0]);
        assertEquals(213, seen.get(31)[0]);
    }

    @Test
    public void ralliesDecodedThroughKeepFrameNumbers() throws Exception {
        installNumberedFrames();
        List<Integer> lastNumbers = new ArrayList<>();
        // The second rally starts 1 s after the first ends, so it is decoded through without a seek.
        List<int[]> seen = read(lastNumbers, new int[]{2000, 3000}, new int[]{4000, 5000});

        assertEquals(31 + 31, seen.size()); // frames 60..90 and 120..150
        for (int[] s : seen) {
            assertEquals("frame " + s[0], s[0] + 1, s[1]);
        }
        assertEquals(Arrays.asList(91, 151), lastNumbers);
    }
}

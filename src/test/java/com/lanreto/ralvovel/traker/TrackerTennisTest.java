package com.lanreto.ralvovel.traker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanreto.ralvovel.TestServer;
import com.lanreto.ralvovel.utils.ByteBufferConvertMat;
import com.lanreto.ralvovel.utils.TensorflowModelLoader;
import com.lanreto.ralvovel.video.SyntheticVideo;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J2: a stored video's frames go through the tracker into a point file holding the ball's track. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyntheticVideo.class)
public class TrackerTennisTest {

    @Test
    public void detectWritesTheBallTrackToThePointFile() throws Exception {
        TestServer.start(); // model loading and event logs go to the stand-in backend
        AndroidKeyStoreProvider.install();
        assertTrue(OpenCVLoader.initDebug());
        Context context = RuntimeEnvironment.getApplication();

        // 2 s of 640x360 at 30 fps: a bright ball (radius 6) crosses a dark court 7 px per frame.
        byte[][] frames = new byte[60][];
        for (int n = 0; n < frames.length; n++) {
            frames[n] = SyntheticVideo.frame(640, 360, 40);
            int cx = 100 + 7 * n, cy = 150 + n;
            for (int y = cy - 6; y <= cy + 6; y++) {
                for (int x = cx - 6; x <= cx + 6; x++) {
                    if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= 36) frames[n][y * 640 + x] = (byte) 255;
                }
            }
        }
        SyntheticVideo.install(frames, 640, 360, 30, 30);
        File video = new File(context.getCacheDir(), "match.mp4");
        Files.write(video.toPath(), frames[0]);
        // The model file the backend serves (model/download), read by the interpreter stand-in.
        File model = new File("stubs/server/data/models/tf_model_tracknet_v3.tflite");

        TrackerTennis.init(context, false, "gpu", true); // a fresh instance on this test's context
        TrackerTennis tracker = TrackerTennis.getInstance();
        tracker.getDetector().interpreter = TensorflowModelLoader.loadModel("gpu", context, model);

        CountDownLatch done = new CountDownLatch(1);
        VideoAnalysisProgress[] end = new VideoAnalysisProgress[1];
        tracker.detect("v1", "match", video.getPath(), Collections.singletonList(new int[]{0, 2000}), p -> {
            if (p.getStatus() != 0 && done.getCount() > 0) {
                end[0] = p;
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals(1, end[0].getStatus());
        assertEquals(new File(context.getCacheDir(), "point-match.txt").getPath(), end[0].getResultPath());

        List<String> lines = Files.readAllLines(new File(end[0].getResultPath()).toPath());
        assertEquals(60, lines.size());
        for (String line : lines) {
            String[] p = line.split(" ");
            int frame = Integer.parseInt(p[2]);
            // Model input is 512x288 (x0.8) and the file scales by 3.75, so a video pixel is 3.0.
            assertEquals(line, (100 + 7 * (frame - 1)) * 3.0, Double.parseDouble(p[0]), 6.0);
            assertEquals(line, (150 + frame - 1) * 3.0, Double.parseDouble(p[1]), 6.0);
        }
    }

    @Test
    public void semiPlanarFrameGivesTheGreenOfItsColour() {
        assertTrue(OpenCVLoader.initDebug());
        // 640x360 NV12 of one colour (Y 100, U 80, V 200), whose BT.601 green is 58.
        byte[] frame = SyntheticVideo.frame(640, 360, 100);
        for (int i = 640 * 360; i < frame.length; i += 2) {
            frame[i] = 80;
            frame[i + 1] = (byte) 200;
        }
        Mat green = ByteBufferConvertMat.convertToGreenChannel(ByteBuffer.wrap(frame), 640, 360, 21, new int[]{512, 288});
        Core.MinMaxLocResult range = Core.minMaxLoc(green);
        assertEquals(58, range.minVal, 2);
        assertEquals(58, range.maxVal, 2);
    }
}

package tennis.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/** Heat maps of one batch become per-frame points, numbered by the kept frames they came from. */
public class TrackPostProcessorTest {

    @Test
    public void pointsOfA60FpsBatchCarryTheirKeptFrameNumbers() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        File out = File.createTempFile("points", ".txt");
        TrackPostProcessor processor = new TrackPostProcessor(out.getPath(), new int[]{32, 16});
        float[][][][] logits = new float[5][12][16][32];
        for (float[][][] group : logits) for (float[][] map : group) for (float[] row : map) Arrays.fill(row, -10f);
        logits[0][0][4][8] = 10f;
        logits[4][11][10][20] = 10f;

        // 60 fps keeps every 2nd frame (skipped 1); the batch's last kept frame is 240.
        ArrayList points = processor.collectPoints(1, 240, logits);
        ((FileWriter) processor.writer).close();

        assertEquals(60, points.size());
        FramePoints first = (FramePoints) points.get(0);
        FramePoints last = (FramePoints) points.get(59);
        assertEquals(122, first.frameIndex); // 60 kept frames, 2 apart, end at 240
        assertEquals(240, last.frameIndex);
        assertArrayEquals(new float[]{8f, 4f}, first.points.get(0), 1e-4f);
        assertArrayEquals(new float[]{20f, 10f}, last.points.get(0), 1e-4f);
        assertTrue(((FramePoints) points.get(1)).points.isEmpty());
    }
}

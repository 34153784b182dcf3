package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.callbacks.RallyDetector;

import com.lanreto.ralvovel.TestServer;
import com.lanreto.ralvovel.utils.TensorflowModelLoader;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/** J5: a 16 kHz track with hit-like clicks gives class lines and, grouped, its rallies; hits close together. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackerTennisTest {

    /** 19 s of quiet noise with 20 ms clicks at the given seconds, as 16-bit mono WAV. */
    private static byte[] wav(double... hits) {
        int rate = 16000, n = 19 * rate;
        Random random = new Random(7);
        float[] s = new float[n];
        for (int i = 0; i < n; i++) s[i] = (float) (random.nextGaussian() * 0.01);
        for (double t : hits) {
            int at = (int) (t * rate);
            for (int i = 0; i < rate / 50; i++) s[at + i] += (float) (random.nextGaussian() * 0.8 * Math.exp(-i / 80.0));
        }
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (float v : s) b.putShort((short) Math.max(-32768, Math.min(32767, v * 32767)));
        return b.array();
    }

    /** The classifier of AudioTrackerTennis with the model loaded. */
    private static RallyDetector detector(Context context) throws Exception {
        TestServer.start(); // model loading and event logs go to the stand-in backend
        AndroidKeyStoreProvider.install();
        // The model file the backend serves (model/download), read by the interpreter stand-in.
        File model = new File("stubs/server/data/models/" + AudioTrackerTennis.MODEL_ASSET);

        AudioTrackerTennis.init(context, false);
        RallyDetector detector = (RallyDetector) AudioTrackerTennis.instance.rallyDetector;
        detector.interpreter = TensorflowModelLoader.loadModel("gpu", context, model);
        return detector;
    }

    @Test
    public void clicksBecomeHitLinesAndRallies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RallyDetector detector = detector(context);
        File audio = new File(context.getCacheDir(), "a1.wav");
        // Rally of 3 hits, a lone hit 7 s later, a rally of 2 hits.
        Files.write(audio.toPath(), wav(1.0, 2.5, 4.0, 11.0, 16.0, 17.2));

        String result = AudioTrackerTennis.describe(context, "a1");
        InferenceResult last = null;
        for (Iterator it = detector.detect(audio, result, 16000).iterator(); it.hasNext(); ) {
            last = (InferenceResult) it.next();
        }
        assertEquals(93, last.first); // (19 s - 0.5 s) / 0.2 s, truncated, + 1 windows
        assertEquals(93, last.second);

        List<String> lines = Files.readAllLines(new File(result).toPath());
        assertEquals(93, lines.size());
        assertTrue(lines.get(5).startsWith("1000 1500 ")); // window 5 holds the click at 1.0 s
        assertTrue(lines.get(5).trim().endsWith(" hit"));
        assertTrue(lines.get(40).trim().endsWith(" background")); // 8.0-8.5 s: noise only

        List<int[]> rallies = AudioTrackerTennis.rallies(lines);
        assertEquals(2, rallies.size());
        assertTrue(rallies.get(0)[0] >= 400 && rallies.get(0)[0] <= 1000);
        assertTrue(rallies.get(0)[1] >= 4020 && rallies.get(0)[1] <= 4600);
        assertTrue(rallies.get(1)[0] >= 15400 && rallies.get(1)[0] <= 16000);
        assertTrue(rallies.get(1)[1] >= 17220 && rallies.get(1)[1] <= 17800);
    }

    /** A result file that can't be opened fails the chunk instead of reporting its lines as saved. */
    @Test
    public void aResultFileThatCannotBeWrittenFailsTheChunk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File audio = new File(context.getCacheDir(), "a2.wav");
        Files.write(audio.toPath(), wav(1.0));
        String result = new File(context.getCacheDir(), "missing/a2.txt").getPath(); // no such folder
        Iterator it = detector(context).detect(audio, result, 16000).iterator();
        assertThrows(UncheckedIOException.class, it::next);
    }

    /** Hits 0.7 s apart: their windows overlap, yet each hit counts once, so the three make a rally. */
    @Test
    public void hitsCloserThanTheirWindowsStaySeparate() {
        List<String> lines = new ArrayList<>();
        for (int w = 0; w + RallyDetector.WINDOW_MS <= 15000; w += RallyDetector.HOP_MS) {
            boolean hit = false;
            for (int t : new int[]{8000, 8700, 9400}) hit |= t >= w && t < w + RallyDetector.WINDOW_MS;
            lines.add(w + " " + (w + RallyDetector.WINDOW_MS) + " 0.9 " + (hit ? "hit" : "background"));
        }
        List<int[]> rallies = AudioTrackerTennis.rallies(lines);
        assertEquals(1, rallies.size());
        assertEquals(7600, rallies.get(0)[0]);
        assertEquals(9900, rallies.get(0)[1]);
    }
}

// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (tensorflow-lite 2.16.1): no TFLite runtime
// is served for a JVM host. Only the members the app calls: Interpreter(File, Options), getSignatureKeys(),
// run(Object, Object), and Options' setNumThreads / setUseNNAPI / addDelegate (every model runs on the CPU here,
// so the options change nothing).
//
// The model file is the one the backend serves (model/download, decrypted by ModelLoader). The stand-in reads
// it as text lines "key=value" ('#' starts a comment); a file that is not such text is an opaque model with
// no declared shapes. An empty or missing file is refused like the real runtime refuses it. Keys read:
//   signatures=a,b             names getSignatureKeys() returns (none by default)
//   input=float32[5,12,288,512] / output=...   shapes run() checks (-1 or a name = any size)
//   motion_threshold=40, motion_scale=10       tracker, in grey levels
//   onset_threshold=1.5                        audio classifier, in log-energy units
// run() computes its outputs from its inputs:
// - float[B][T][H][W] -> float[B][T][H][W] (the ball tracker): per batch, each frame's difference from the
//   batch's per-pixel mean over its frames (blank padding frames left out), minus the mean of that difference
//   around the pixel (so large moving regions cancel), as a logit (diff - threshold) / scale. A small bright
//   object that moves between frames gives a positive peak at its place in each frame; the rest is negative.
//   Inputs are the app's normalised grey levels ((g - 0.485) / 0.229), so one grey level is 1 / 0.229 units.
// - float[B][F][S] -> float[B][C] (the audio classifier over log-mel frames, band means removed): per row the
//   onset strength = the largest mean over bands of one time frame. Class 0 ("background") scores the
//   threshold, class 1 ("hit") the onset strength, further classes less than both.
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class Interpreter {

    public static class Options {
        public Options() {
        }

        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }

    private static final float GREY_UNIT = 1f / 0.229f;
    private static final int CONTRAST_RADIUS = 12;

    private final Map<String, String> params = new HashMap<>();

    public Interpreter(File modelFile, Options options) {
        byte[] model;
        try {
            model = Files.readAllBytes(modelFile.toPath());
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Could not open model file: " + modelFile, e);
        }
        if (model.length == 0) {
            throw new IllegalArgumentException("Model provided has model identifier '', should be 'TFL3'");
        }
        String text = new String(model, StandardCharsets.UTF_8);
        if (text.indexOf('\0') < 0) {
            for (String line : text.split("\r?\n")) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                int eq = line.indexOf('=');
                if (eq > 0) {
                    params.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
    }

    public String[] getSignatureKeys() {
        String s = params.get("signatures");
        return s == null || s.isEmpty() ? new String[0] : s.split("\\s*,\\s*");
    }

    public void run(Object input, Object output) {
        if (input == null || output == null) {
            throw new IllegalArgumentException("Input and output must not be null");
        }
        checkShape("input", input, params.get("input"));
        checkShape("output", output, params.get("output"));
        if (input instanceof float[][][][] && output instanceof float[][][][]) {
            heatMaps((float[][][][]) input, (float[][][][]) output);
        } else if (input instanceof float[][][] && output instanceof float[][]) {
            classScores((float[][][]) input, (float[][]) output);
        } else {
            throw new IllegalArgumentException("Cannot run this model on " + input.getClass().getSimpleName()
                    + " -> " + output.getClass().getSimpleName());
        }
    }

    private float param(String key, float def) {
        String v = params.get(key);
        return v == null ? def : Float.parseFloat(v);
    }

    private static void checkShape(String what, Object array, String declared) {
        if (declared == null || declared.indexOf('[') < 0) {
            return;
        }
        String[] dims = declared.substring(declared.indexOf('[') + 1, declared.indexOf(']')).split(",");
        Object level = array;
        for (int i = 0; i < dims.length; i++) {
            if (level == null || !level.getClass().isArray()) {
                throw new IllegalArgumentException("Cannot copy " + what + ": it has fewer than " + dims.length + " dimensions");
            }
            int want;
            try {
                want = Integer.parseInt(dims[i].trim());
            } catch (NumberFormatException e) {
                want = -1; // a named dimension such as B: any size
            }
            int have = Array.getLength(level);
            if (want >= 0 && want != have) {
                throw new IllegalArgumentException("Cannot copy " + what + " with shape " + declared
                        + ": dimension " + i + " is " + have);
            }
            level = have == 0 ? null : Array.get(level, 0);
        }
    }

    private void heatMaps(float[][][][] in, float[][][][] out) {
        float threshold = param("motion_threshold", 40f) * GREY_UNIT;
        float scale = param("motion_scale", 10f) * GREY_UNIT;
        if (out.length != in.length) {
            throw new IllegalArgumentException("Output batch " + out.length + " != input batch " + in.length);
        }
        for (int b = 0; b < in.length; b++) {
            float[][][] frames = in[b];
            int t = frames.length;
            int h = frames[0].length;
            int w = frames[0][0].length;
            if (out[b].length != t || out[b][0].length != h || out[b][0][0].length != w) {
                throw new IllegalArgumentException("Output shape differs from input shape");
            }
            boolean[] blank = new boolean[t];
            int used = 0;
            for (int f = 0; f < t; f++) {
                blank[f] = isBlank(frames[f]);
                if (!blank[f]) {
                    used++;
                }
            }
            float[][] mean = new float[h][w];
            for (int f = 0; f < t; f++) {
                if (blank[f]) {
                    continue;
                }
                for (int y = 0; y < h; y++) {
                    float[] row = frames[f][y];
                    float[] m = mean[y];
                    for (int x = 0; x < w; x++) {
                        m[x] += row[x] / used;
                    }
                }
            }
            float[][] diff = new float[h][w];
            double[] integral = new double[(h + 1) * (w + 1)];
            for (int f = 0; f < t; f++) {
                float[][] o = out[b][f];
                if (blank[f]) {
                    for (float[] row : o) {
                        java.util.Arrays.fill(row, -30f);
                    }
                    continue;
                }
                for (int y = 0; y < h; y++) {
                    double rowSum = 0;
                    for (int x = 0; x < w; x++) {
                        float d = frames[f][y][x] - mean[y][x];
                        diff[y][x] = d;
                        rowSum += d;
                        integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + rowSum;
                    }
                }
                for (int y = 0; y < h; y++) {
                    int y0 = Math.max(0, y - CONTRAST_RADIUS), y1 = Math.min(h, y + CONTRAST_RADIUS + 1);
                    for (int x = 0; x < w; x++) {
                        int x0 = Math.max(0, x - CONTRAST_RADIUS), x1 = Math.min(w, x + CONTRAST_RADIUS + 1);
                        double sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1]
                                - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
                        float local = (float) (sum / ((y1 - y0) * (x1 - x0)));
                        float logit = (diff[y][x] - local - threshold) / scale;
                        o[y][x] = Math.max(-30f, Math.min(30f, logit));
                    }
                }
            }
        }
    }

    private static boolean isBlank(float[][] frame) {
        float first = frame[0][0];
        for (float[] row : frame) {
            for (float v : row) {
                if (v != first) {
                    return false;
                }
            }
        }
        return true;
    }

    private void classScores(float[][][] in, float[][] out) {
        float threshold = param("onset_threshold", 1.5f);
        if (out.length != in.length) {
            throw new IllegalArgumentException("Output batch " + out.length + " != input batch " + in.length);
        }
        for (int b = 0; b < in.length; b++) {
            float peak = -Float.MAX_VALUE;
            for (float[] frame : in[b]) {
                float sum = 0f;
                for (float v : frame) {
                    sum += v;
                }
                peak = Math.max(peak, frame.length == 0 ? 0f : sum / frame.length);
            }
            float[] scores = out[b];
            for (int c = 0; c < scores.length; c++) {
                scores[c] = c == 0 ? threshold : c == 1 ? peak : Math.min(threshold, peak) - 10f;
            }
        }
    }
}

// Stand-in for the app's backend (stubs/server): its analysis models. A plain replacement for the server's audio
// rally model (reads the uploaded PCM16 WAV; hits are short energy peaks; a rally is a run of hits with gaps under
// a few seconds), the fine-cut rally finder over the tracker's point file ("x y frame" lines), and the smart
// highlight planner, which builds the classic and epic clip plans from the stored rallies and hits.
package stubserver;

import java.nio.*;
import java.nio.charset.*;
import java.util.*;

final class Audio {
    static final int FRAME_MS = 10;      // energy frame
    static final int PEAK_WINDOW_MS = 150; // a hit is the loudest frame within +-150 ms
    static final int GAP_MS = 4000;      // hits closer than this belong to one rally
    static final int MIN_HITS = 2;       // a rally needs at least a serve and a return
    static final int PRE_MS = 1000, POST_MS = 1500;

    record Found(int startMs, int endMs, List<Integer> hits) {}

    record Pcm(float[] samples, int rate) {
        int durationMs() { return (int) (samples.length * 1000L / rate); }
    }

    /** Reads a RIFF/WAVE file with 16-bit PCM samples (any rate, channels mixed to mono). */
    static Pcm readWav(byte[] b) {
        if (b.length < 12 || !ascii(b, 0, "RIFF") || !ascii(b, 8, "WAVE")) {
            throw new IllegalArgumentException("音频不是 WAV 文件（需要 PCM16 WAV）");
        }
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12, format = 0, channels = 0, rate = 0, bits = 0, dataOff = -1, dataLen = 0;
        while (pos + 8 <= b.length) {
            String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            int len = bb.getInt(pos + 4);
            if (id.equals("fmt ") && pos + 24 <= b.length) {
                format = bb.getShort(pos + 8) & 0xffff;
                channels = bb.getShort(pos + 10) & 0xffff;
                rate = bb.getInt(pos + 12);
                bits = bb.getShort(pos + 22) & 0xffff;
            } else if (id.equals("data")) {
                dataOff = pos + 8;
                dataLen = len <= 0 || dataOff + (long) len > b.length ? b.length - dataOff : len;
                break;
            }
            if (len < 0) break;
            pos += 8 + len + (len & 1);
        }
        if (dataOff < 0 || channels == 0) throw new IllegalArgumentException("WAV 缺少 fmt 或 data 块");
        if ((format != 1 && format != 0xFFFE) || bits != 16) {
            throw new IllegalArgumentException("仅支持 PCM16 WAV（格式 " + format + "，" + bits + " 位）");
        }
        if (rate <= 0 || rate > 384000) throw new IllegalArgumentException("WAV 采样率无效: " + rate);
        int frames = dataLen / (2 * channels);
        float[] s = new float[frames];
        for (int i = 0; i < frames; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) sum += bb.getShort(dataOff + (i * channels + c) * 2) / 32768f;
            s[i] = sum / channels;
        }
        return new Pcm(s, rate);
    }

    private static boolean ascii(byte[] b, int off, String s) {
        return new String(b, off, 4, StandardCharsets.ISO_8859_1).equals(s);
    }

    /** Hit times (ms): frames well above the background level that are local maxima and decay within ~150 ms. */
    static List<Integer> hits(Pcm p) {
        int hop = Math.max(1, p.rate() * FRAME_MS / 1000);
        int n = p.samples().length / hop;
        double[] e = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = 0;
            for (int k = i * hop; k < (i + 1) * hop; k++) sum += p.samples()[k] * p.samples()[k];
            e[i] = Math.sqrt(sum / hop);
        }
        double[] sorted = e.clone();
        Arrays.sort(sorted);
        double background = n == 0 ? 0 : sorted[n / 2];
        double threshold = Math.max(background * 6, 0.02); // 0.02 RMS is about -34 dBFS
        int win = PEAK_WINDOW_MS / FRAME_MS;
        List<Integer> out = new ArrayList<>();
        int last = Integer.MIN_VALUE / 2;
        for (int i = 0; i < n; i++) {
            if (e[i] < threshold) continue;
            boolean peak = true;
            for (int k = Math.max(0, i - win); k <= Math.min(n - 1, i + win) && peak; k++) {
                peak = e[k] < e[i] || (e[k] == e[i] && k >= i);
            }
            if (!peak) continue;
            double tail = 0;
            int count = 0;
            for (int k = i + 10; k <= i + 20 && k < n; k++, count++) tail += e[k];
            if (count > 0 && tail / count > 0.35 * e[i]) continue; // a sustained sound, not a hit
            int ms = i * FRAME_MS;
            if (ms - last < 250) continue;
            out.add(ms);
            last = ms;
        }
        return out;
    }

    /** Runs of hits with gaps under GAP_MS and at least MIN_HITS hits, padded and clamped to the audio. */
    static List<Found> rallies(List<Integer> hits, int durationMs) {
        List<Found> out = new ArrayList<>();
        List<Integer> cur = new ArrayList<>();
        for (int h : hits) {
            if (!cur.isEmpty() && h - cur.get(cur.size() - 1) >= GAP_MS) flush(cur, out, durationMs);
            cur.add(h);
        }
        flush(cur, out, durationMs);
        return out;
    }

    private static void flush(List<Integer> cur, List<Found> out, int durationMs) {
        if (cur.size() >= MIN_HITS) {
            int end = cur.get(cur.size() - 1) + POST_MS;
            out.add(new Found(Math.max(0, cur.get(0) - PRE_MS), durationMs > 0 ? Math.min(durationMs, end) : end,
                    new ArrayList<>(cur)));
        }
        cur.clear();
    }

    /**
     * Fine-cut rallies from the tracker's point file: frames where the ball was seen, in runs with gaps under 2 s,
     * at least 1 s long with 10 detections; a hit is a reversal of the ball's vertical direction.
     */
    static List<Found> fromPoints(String text, double fps, int durationMs) {
        TreeMap<Integer, double[]> byFrame = new TreeMap<>();
        for (String line : text.split("\n")) {
            String[] p = line.trim().split("[\\s,]+");
            if (p.length < 3) continue;
            try {
                byFrame.putIfAbsent(Integer.parseInt(p[2]), new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])});
            } catch (NumberFormatException ignored) { }
        }
        List<Found> out = new ArrayList<>();
        List<Integer> run = new ArrayList<>();
        int gapFrames = (int) Math.round(2 * fps);
        for (int f : byFrame.keySet()) {
            if (!run.isEmpty() && f - run.get(run.size() - 1) > gapFrames) pointRun(run, byFrame, fps, durationMs, out);
            run.add(f);
        }
        pointRun(run, byFrame, fps, durationMs, out);
        return out;
    }

    private static void pointRun(List<Integer> run, TreeMap<Integer, double[]> pts, double fps, int durationMs,
                                 List<Found> out) {
        if (run.size() >= 10 && (run.get(run.size() - 1) - run.get(0)) >= fps) {
            List<Integer> hits = new ArrayList<>();
            hits.add(ms(run.get(0), fps));
            int dir = 0;
            for (int i = 1; i < run.size(); i++) {
                double dy = pts.get(run.get(i))[1] - pts.get(run.get(i - 1))[1];
                if (Math.abs(dy) < 2) continue;
                int d = dy > 0 ? 1 : -1;
                if (dir != 0 && d != dir) hits.add(ms(run.get(i - 1), fps));
                dir = d;
            }
            int start = Math.max(0, ms(run.get(0), fps) - 500), end = ms(run.get(run.size() - 1), fps) + 1000;
            out.add(new Found(start, durationMs > 0 ? Math.min(durationMs, end) : end, hits));
        }
        run.clear();
    }

    private static int ms(int frame, double fps) { return (int) Math.round(frame * 1000 / fps); }

    /** SmartHighlightClipData: a classic-rallies plan and an epic-montage plan from the stored rallies. */
    static Map<String, Object> highlight(List<Store.Rally> rallies) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (rallies.isEmpty()) return data;
        Comparator<Store.Rally> byLength = Comparator.comparingInt(r -> r.endMs - r.startMs);
        Store.Rally longest = rallies.stream().max(byLength).get();
        int cover = keyHit(longest);

        List<Store.Rally> top = rallies.stream().sorted(byLength.reversed()).limit(5)
                .sorted(Comparator.comparingInt(r -> r.startMs)).toList();
        List<int[]> clips = new ArrayList<>();
        long total = 0;
        for (Store.Rally r : top) {
            clips.add(new int[]{r.startMs, r.endMs});
            total += r.endMs - r.startMs;
        }
        List<int[]> opening = new ArrayList<>();
        rallies.stream().sorted(Comparator.<Store.Rally>comparingInt(r -> r.hits.size()).thenComparing(byLength).reversed())
                .limit(3).map(Audio::keyHit).sorted().forEach(k -> opening.add(new int[]{Math.max(0, k - 700), k + 800}));
        for (int[] o : opening) total += o[1] - o[0];
        int transition = 500, ending = 2000;
        total += (long) transition * clips.size() + ending;
        data.put("classicRally", Api.map("openingSegments", opening, "rallies", clips, "endingDurationMs", ending,
                "transitionDurationMs", transition, "coverTimeMs", cover, "totalDurationMs", (int) total));

        List<Map<String, Object>> segments = new ArrayList<>();
        List<Store.Rally> busy = rallies.stream().filter(r -> !r.hits.isEmpty())
                .sorted(Comparator.<Store.Rally>comparingInt(r -> r.hits.size()).reversed()).limit(6)
                .sorted(Comparator.comparingInt(r -> r.startMs)).toList();
        long epicTotal = 0;
        for (Store.Rally r : busy) {
            for (Store.Hit h : r.hits) {
                if (segments.size() >= 16) break;
                boolean finale = r == longest && h == longest.hits.get(longest.hits.size() - 1); // the last shot, slowed
                int half = finale ? 800 : 400, start = Math.max(0, h.ms - half);
                float speed = finale ? 0.5f : 1f;
                segments.add(Api.map("speed", speed, "startMs", start, "endMs", h.ms + half));
                epicTotal += (long) ((h.ms + half - start) / speed);
            }
        }
        for (Store.Rally r : segments.isEmpty() ? top : List.<Store.Rally>of()) {
            int start = Math.max(r.startMs, keyHit(r) - 1500), end = Math.min(r.endMs, keyHit(r) + 1500);
            segments.add(Api.map("speed", 1f, "startMs", start, "endMs", end));
            epicTotal += end - start;
        }
        data.put("epicMontage", Api.map("segments", segments, "coverTimeMs", cover, "totalDurationMs", epicTotal));
        return data;
    }

    /** The middle hit of a rally, or its middle when it has no hits. */
    static int keyHit(Store.Rally r) {
        return r.hits.isEmpty() ? (r.startMs + r.endMs) / 2 : r.hits.get(r.hits.size() / 2).ms;
    }
}

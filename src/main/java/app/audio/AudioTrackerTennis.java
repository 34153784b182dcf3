package app.audio;

import app.callbacks.AudioPreprocessor;
import app.callbacks.RallyDetector;
import app.dsp.MelExtractor;

import android.content.Context;
import android.os.Looper;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.RallyUploadReq;
import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.model.ModelLoader;
import com.lanreto.ralvovel.traker.VideoAnalysisProgress;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TensorflowModelLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import retrofit2.Response;

/**
 * Process-wide holder of the local audio ("粗剪") model, the counterpart of TrackerTennis: it loads the hit
 * classifier from the server (ModelLoader, same key exchange and cache) into a RallyDetector, and turns the
 * classifier's lines into rallies that are uploaded for the video.
 */
public final class AudioTrackerTennis {
    private static final String TAG = "AudioTrackerTennis";
    /** 服务端的粗剪模型 */
    static final String MODEL_ASSET = "audio_rally_classifier.tflite";
    /** 模型输出的类别，下标与输出列一一对应 */
    static final List<String> LABELS = Arrays.asList("background", "hit");
    static final String HIT_LABEL = "hit";
    /** 两次击球间隔小于 4 秒属于同一回合，一个回合至少 2 次击球 */
    static final int RALLY_GAP_MS = 4000;
    static final int MIN_HITS = 2;
    /** 回合类型：音频识别 */
    static final int RALLY_TYPE_AUDIO = 1;

    public static AudioTrackerTennis instance;

    public volatile boolean modelLoaded = false;
    public volatile boolean processing = false;
    public Object rallyDetector;
    public Object context;
    private final CountDownLatch loadDone = new CountDownLatch(1);

    private AudioTrackerTennis(Context context, boolean forceDownload) {
        Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context = ctx;
        // 16 kHz, 25 ms window, 10 ms hop, 64 mel bands: 48 x 64 log-mel values per 500 ms row.
        SpectrogramConfig config = new SpectrogramConfig();
        config.sampleRate = 16000;
        config.windowMillis = 25;
        config.hopMillis = 10;
        config.numBands = 64;
        config.floor = 1e-10;
        RallyDetector detector = new RallyDetector(new AudioPreprocessor(new MelExtractor(config)), new ArrayList<>(LABELS));
        this.rallyDetector = detector;
        try {
            ModelLoader.loadModelFromServer(ctx, MODEL_ASSET, forceDownload, result -> onModel(ctx, detector, result));
        } catch (Exception e) {
            Logger.e(TAG, "粗剪模型加载失败", e);
            loadDone.countDown();
        }
    }

    private void onModel(Context ctx, RallyDetector detector, BaseResult<byte[]> result) {
        try {
            if (!result.ifSuccess()) {
                Logger.e(TAG, "粗剪模型加载失败: " + result.getMsg());
                return;
            }
            File tempModelFile = new File(ctx.getCacheDir(), System.currentTimeMillis() + ".audio");
            try (FileOutputStream fos = new FileOutputStream(tempModelFile)) {
                fos.write(result.getData());
                detector.interpreter = TensorflowModelLoader.loadModel("gpu", ctx, tempModelFile);
                modelLoaded = true;
                Logger.i(TAG, MODEL_ASSET + ", 粗剪模型加载成功");
            } catch (Exception e) {
                Logger.e(TAG, MODEL_ASSET + ", 粗剪模型加载失败", e);
            } finally {
                tempModelFile.delete();
            }
        } finally {
            loadDone.countDown();
        }
    }

    /**
     * With forceDownload the instance is replaced and the model downloaded again; otherwise one is created
     * only if none exists. Off the main thread it waits (at most 60 s) until the load has ended, so the
     * caller can check modelLoaded right after; on the main thread it returns at once, because the download
     * answers on the main thread.
     */
    public static void init(Context context, boolean forceDownload) {
        AudioTrackerTennis tracker;
        synchronized (AudioTrackerTennis.class) {
            if (forceDownload || instance == null) {
                instance = new AudioTrackerTennis(context, forceDownload);
            }
            tracker = instance;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                if (!tracker.loadDone.await(60, TimeUnit.SECONDS)) {
                    Logger.w(TAG, "粗剪模型加载超时");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 错误处理: status -1 with the message.
     */
    public static void fail(Consumer<VideoAnalysisProgress> consumer, String msg) {
        VideoAnalysisProgress progress = new VideoAnalysisProgress();
        progress.setStatus(-1);
        progress.setTotal(0);
        progress.setMessage(msg);
        consumer.accept(progress);
    }

    /**
     * Result path of one video's classifier lines, e.g. videoId "42" gives <cache>/audio-42.txt.
     */
    public static String describe(Context context, String videoId) {
        return context.getCacheDir() + "/audio-" + videoId + ".txt";
    }

    /**
     * Reads the classifier lines, groups the hit windows into rallies, uploads them for the video
     * (video/rally/upload, type 1) and reports them to the consumer with status 2.
     */
    public static AudioRallyResult uploadRallies(String videoId, String resultPath, Consumer<VideoAnalysisProgress> consumer) throws IOException {
        List<int[]> rallies = rallies(Files.readAllLines(new File(resultPath).toPath(), StandardCharsets.UTF_8));

        RallyUploadReq req = new RallyUploadReq();
        req.setVideoId(videoId);
        req.setType(RALLY_TYPE_AUDIO);
        List<GameRallyResp> items = new ArrayList<>();
        for (int[] r : rallies) {
            items.add(new GameRallyResp(r[0], r[1]));
        }
        req.setRallies(items);
        ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
        Response<BaseResult<GameRallyResp>> response = api.uploadRally(req).execute();
        if (!response.isSuccessful() || response.body() == null || !response.body().ifSuccess()) {
            throw new IOException("回合上传失败：" + (response.body() != null ? response.body().getMsg() : response.message()));
        }
        Logger.i(TAG, "本地回合上传成功: " + rallies.size());

        List<Integer[]> reported = new ArrayList<>();
        for (int[] r : rallies) {
            reported.add(new Integer[]{r[0], r[1]});
        }
        VideoAnalysisProgress progress = new VideoAnalysisProgress();
        progress.setVideoId(videoId);
        progress.setResultPath(resultPath);
        progress.setStatus(2);
        progress.setTotal(1);
        progress.setCurrent(1);
        progress.setRallies(reported);
        consumer.accept(progress);

        AudioRallyResult result = new AudioRallyResult();
        result.setTaskId(videoId);
        result.setStatus(2);
        result.setCurrent(1);
        result.setTotal(1);
        result.setRally(rallies);
        return result;
    }

    /**
     * Lines are "startMs endMs prob label". The hit windows of one hit all start within one window length of
     * its first window, so a later one begins a new hit; hits less than 4 s apart
     * (centre to centre) form a rally of at least 2 hits, from the first hit's start to the last one's end.
     */
    static List<int[]> rallies(List<String> lines) {
        List<int[]> hits = new ArrayList<>();
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 4 || !HIT_LABEL.equals(parts[3])) {
                continue;
            }
            int start = Integer.parseInt(parts[0]);
            int end = Integer.parseInt(parts[1]);
            int[] last = hits.isEmpty() ? null : hits.get(hits.size() - 1);
            if (last != null && start <= last[0] + RallyDetector.WINDOW_MS) {
                last[1] = Math.max(last[1], end);
            } else {
                hits.add(new int[]{start, end});
            }
        }
        List<int[]> rallies = new ArrayList<>();
        int first = 0;
        for (int i = 1; i <= hits.size(); i++) {
            boolean split = i == hits.size()
                    || center(hits.get(i)) - center(hits.get(i - 1)) >= RALLY_GAP_MS;
            if (split) {
                if (i - first >= MIN_HITS) {
                    rallies.add(new int[]{hits.get(first)[0], hits.get(i - 1)[1]});
                }
                first = i;
            }
        }
        return rallies;
    }

    private static int center(int[] hit) {
        return (hit[0] + hit[1]) / 2;
    }
}

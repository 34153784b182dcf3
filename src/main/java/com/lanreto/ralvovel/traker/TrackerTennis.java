/*
 * A process-wide singleton that loads a ball-tracking model and then runs it over a local video,
 * reporting back through a Consumer of VideoAnalysisProgress. init builds the instance, and
 * building it starts loading either a PyTorch model or a TFLite model through ModelLoader. The
 * loaded model is then filled into the holder by the consumer passed in. detect checks that a
 * model and the video are usable, then hands the video, the rally list and a cache result path to
 * VideoTrackProcessor. getInstance returns null until init has run.
 */
package com.lanreto.ralvovel.traker;

import tennis.tracking.PytorchModelHolder;
import tennis.tracking.TfliteModelHolder;
import tennis.tracking.VideoTrackProcessor;
import tennis.tracking.ModelLoadCallback;
import ralvovel.ui.listener.ModelLoadConsumer;

import android.content.Context;
import android.net.Uri;

import com.lanreto.ralvovel.model.ModelLoader;
import com.lanreto.ralvovel.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

public class TrackerTennis {

    private static final String TAG = "TrackerTennis";

    private static volatile TrackerTennis instance;

    /**
     * This is set only around the start of VideoTrackProcessor in detect and cleared in its
     * finally block. It is not volatile or synchronized.
     */
    private boolean isRunning = false;

    TfliteModelHolder detector = null;

    PytorchModelHolder detectorPytorch = null;

    Context context;

    /**
     * This turns true once the load request has been issued without throwing. It does not mean the
     * model finished loading, which is why detect also checks module or interpreter for null.
     */
    private boolean isReady = false;

    boolean usePytorch;
    private String device;



    private TrackerTennis(Context context, boolean usePytorch, String device, boolean forceDown) {
        this.usePytorch = usePytorch;
        this.device = device;
        // The application context is kept so that the singleton does not hold on to an Activity.
        // The passed context is used only if getApplicationContext returns null.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        this.context = applicationContext;
        //初始化模型
        initModel(applicationContext, forceDown);
    }

    private String generateResPath(Context context, String videoId) {
        String cacheDirectory = context.getCacheDir() + "/";
        // For example, uniId "abc" gives the cache directory path plus "/point-abc.txt". detect
        // passes uniId here, not videoId.
        String resPath = cacheDirectory + "point-" + videoId + ".txt";
        return resPath;
    }

    public static TrackerTennis getInstance() {
        return instance;
    }

    public static void init(Context context, boolean usePytorch, String device, boolean forceDown) {
        // With forceDown the instance is always replaced and its model is reloaded. Otherwise
        // double-checked locking on the volatile field creates the instance only once, and later
        // calls are ignored along with their arguments.
        if (forceDown) {
            synchronized (TrackerTennis.class) {
                instance = new TrackerTennis(context, usePytorch, device, forceDown);
            }
        } else {
            if (instance == null) {
                synchronized (TrackerTennis.class) {
                    if (instance == null) {
                        instance = new TrackerTennis(context, usePytorch, device, forceDown);
                    }
                }
            }
        }
    }

    /**
     * 初始化精剪所需要的模型
     */
    private void initModel(Context context, boolean forceDown) {
        try {
            //初始化模型
            if (usePytorch) {
                // The holder is stored right away even though the load may still be running.
                // ModelLoadConsumer fills it in when the result arrives, and the trailing 1 is
                // passed to it as given.
                PytorchModelHolder detector = new PytorchModelHolder();
                //加载模型
                ModelLoader.loadModelFromServer(context, "tracknet_cpu_10input.pt", forceDown, new ModelLoadConsumer(detector, context, 1));
                this.detectorPytorch = detector;
            } else {
                // If device is null, toLowerCase throws and the catch leaves isReady false.
                String deviceName = this.device;
                TfliteModelHolder detector = new TfliteModelHolder();
                detector.deviceName = deviceName.toLowerCase();
                ModelLoader.loadModelFromServer(context, "tf_model_tracknet_v3.tflite", forceDown, new ModelLoadCallback(detector, context, deviceName, forceDown));
                this.detector = detector;
            }
            //模型初始化成功
            this.isReady = true;
        } catch (Exception e) {
            // The exceptions that reach this point come from ModelLoader's entry call or from
            // setting up the holder. Load failures that arrive later go to the load consumers and
            // do not reach here.
            Logger.e(TAG, "精剪模型加载失败", e);
            this.isReady = false;
        }
    }

    /**
     * 错误处理
     */
    private void processError(Consumer<VideoAnalysisProgress> consumer, String err) {
        VideoAnalysisProgress progress = new VideoAnalysisProgress();
        progress.setStatus(-1);
        progress.setTotal(0);
        progress.setMessage(err);
        consumer.accept(progress);
    }

    public void detect(String videoId, String uniId, String videoPath, List<int[]> raliesList, Consumer<VideoAnalysisProgress> consumer) {
        //空指针处理
        if (!isReady) {
            // The checks run in this order: ready, not running, model present, local path,
            // readable. The first one that fails reports status -1 and returns.
            processError(consumer, "模型未加载完成，请稍后重试");
            return;
        }
        if (isRunning) {
            processError(consumer, "尚未结束处理视频，请耐心等候");
            return;
        }
        // Only the holder for the chosen backend is checked.
        if (usePytorch && this.detectorPytorch.module == null) {
            processError(consumer, "模型加载失败，请联系客服[PY]");
            return;
        }
        if (!usePytorch && this.detector.interpreter == null) {
            processError(consumer, "模型加载失败，请联系客服[TF]");
            return;
        }

        // 检测是否为云端视频
        if (videoPath.startsWith("http")) {
            // Any path starting with "http" is rejected, and that includes "https" links.
            processError(consumer, "请先下载云端视频到本地，再操作精剪。");
            return;
        }

        // 解析为 Uri
        Uri videoUri;
        if (videoPath.startsWith("content://")) {
            videoUri = Uri.parse(videoPath);
        } else {
            videoUri = Uri.fromFile(new File(videoPath));
        }

        // 校验权限持久性
        try {
            // Opening and closing the stream checks that the app can still read the URI. If
            // openInputStream returns null, close throws and the same error is reported.
            InputStream is = context.getContentResolver().openInputStream(videoUri);
            is.close();
        } catch (Exception e) {
            Logger.e(TAG, "无法访问视频文件: " + videoPath, e);
            processError(consumer, "无法访问视频文件，您可点击播放按钮重新关联");
            return;
        }

        // 执行处理
        try {
            long startTime = System.currentTimeMillis();
            try {
                isRunning = true;
                // 生成坐标缓存文件
                String resPath = generateResPath(context, uniId);
                // The elapsed time logged below measures only building the processor and calling
                // startReading.
                Logger.i(TAG, "开始推理: video=" + videoPath + ", result=" + resPath);

                new VideoTrackProcessor(videoId, videoUri, resPath, this.detector, consumer, context)
                        .startReading(raliesList);

                Logger.d(TAG, "启动推理器耗时: " + (System.currentTimeMillis() - startTime) / 1000.0 + " 秒");
            } catch (Exception e) {
                Logger.e(TAG, "视频处理错误", e);
                processError(consumer, "视频处理错误");
            } finally {
                // The flag is cleared as soon as startReading returns or throws.
                isRunning = false;
            }
        } catch (Exception e) {
            Logger.e(TAG, "精剪模型加载失败: ", e);
        }
    }

    /**
     * This returns only the TFLite holder, and it is null when the instance was set up with
     * usePytorch.
     */
    public TfliteModelHolder getDetector() {
        return detector;
    }
}

/*
 * Turns decoded video frames into batched TFLite inference and writes the resulting track lines.
 * The frame reader calls onFrameAvailable for each frame. Kept frames are converted, transformed
 * and stored in a 60-slot buffer. Each full buffer is packed into a 5×12×288×512 float tensor and
 * submitted to a single-thread executor. onRallyFinished pads a partial buffer with the shared
 * blank frame, flushes it and clears it. onDecodingFinished waits for every submitted future in
 * order, writes all lines at once, reports progress and releases resources; onError reports
 * failure and releases them too.
 */
package tennis.tracking;

import app.callbacks.ShareResponseRunnable;

import app.session.AppHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.traker.VideoAnalysisProgress;
import com.lanreto.ralvovel.utils.ByteBufferConvertMat;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TransformUtils;
import com.lanreto.ralvovel.video.VideoFrameReader;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * 处理流程：
 * - 接收 VideoFrameReader 解码帧
 * - 每累积 60 帧数据时，统一执行预处理，然后提交异步推理任务。
 * - 解码结束后等待推理完成并写入结果
 */
public final class VideoTrackProcessor implements VideoFrameReader.FrameCallback {
    /**
     * Source of the interpreter. When it is null, full buffers are dropped without inference.
     */
    public final TfliteModelHolder model;
    public final ThreadPoolExecutor executor;
    /**
     * Null if construction failed; releaseResources checks it before closing its writer.
     */
    public TrackPostProcessor postProcessor;
    /**
     * Null if construction failed, in which case startReading logs the problem and returns without
     * reading.
     */
    public VideoFrameReader frameReader;

    /**
     * Model input as {width, height}: frames are 512 wide and 288 tall.
     */
    public final int[] inputSize = {512, 288};
    /**
     * Holds one batch of 60 frames in the 5 × 12 layout that prepareInputTensor reads. Slots are
     * indexed by kept-frame position modulo 60.
     */
    public final Mat[] frameBuffer = new Mat[60];
    /**
     * Counts frames stored since the last flush. asyncProcess runs inference only when this is a
     * nonzero multiple of 60, and resets it to 0 either way.
     */
    public int bufferSize = 0;

    // 跟踪提交的异步推理任务
    public final ArrayList<Future> pendingFutures = new ArrayList<>();
    /**
     * Receives the same progress object on every update, not a separate snapshot.
     */
    public final Consumer progressListener;
    /**
     * Status is 0 while running, 1 after decoding finishes and -1 after an error.
     */
    public final VideoAnalysisProgress progress;
    /**
     * Set by startReading; every reported cost is measured from it.
     */
    public long startTimeMillis;

    /**
     * Written into the progress object and into the success event log.
     */
    public final String videoId;

    // 性能统计分析
    public final AtomicLong videoReadCost = new AtomicLong();
    /**
     * Accumulates wall time spent in onFrameAvailable after the skip check.
     */
    public final AtomicLong preprocessCost = new AtomicLong();
    public final AtomicLong inferenceCost = new AtomicLong();
    public final AtomicLong postprocessCost = new AtomicLong();

    public final Mat blankFrame;

    /**
     * 构造函数
     *
     * @param videoId          视频ID
     * @param videoUri         视频 uri
     * @param saveGifPath      结果文件路径
     * @param model            模型持有者
     * @param progressCallback 进度回调
     * @param context          上下文
     */
    public VideoTrackProcessor(String videoId, Uri videoUri, String saveGifPath, TfliteModelHolder model,
                               Consumer progressCallback, Context context) {
        Logger.i("RalvoVelProcessor", "RalvoVelProcessor 初始化开始, videoId: " + videoId);
        this.videoId = videoId;
        this.progressListener = progressCallback;

        long startTime = System.currentTimeMillis();
        this.model = model;
        // One worker, so inference tasks run one at a time in submission order; at most 3 wait in
        // the queue, and further submissions go to ShareResponseRunnable.
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(3), new ShareResponseRunnable(2));
        // Shared all-zero padding frame, 288 rows × 512 columns; the flush loops skip it by
        // identity so it is reused, and releaseResources releases it.
        blankFrame = new Mat(inputSize[1], inputSize[0], CvType.CV_32FC1);
        Scalar fillValue = new Scalar(new double[]{0.0, 0.0, 0.0, 0.0});
        blankFrame.setTo(fillValue);

        progress = new VideoAnalysisProgress();
        progress.setVideoId(videoId);
        progress.setResultPath(saveGifPath);
        // 0 marks a run in progress. The total is replaced by the reader's frame count on the
        // first progress report.
        progress.setStatus(0);
        progress.setTotal(10000);


        // A failure is logged and leaves the field null instead of aborting construction.
        try {
            postProcessor = new TrackPostProcessor(saveGifPath, inputSize);
        } catch (Exception e) {
            Logger.e("RalvoVelProcessor", "创建 PostProcessor 失败", e);
        }

        // Passes this object as the frame callback, so all decoding events arrive at the methods
        // below.
        try {
            frameReader = new VideoFrameReader(videoUri, this, context, videoReadCost);
        } catch (Exception e) {
            Logger.e("RalvoVelProcessor", "创建 VideoFrameReader 失败", e);
        }

        long costMillis = System.currentTimeMillis() - startTime;
        Logger.i("RalvoVelProcessor", "视频处理器初始化完成\n" + "总耗时: " + costMillis + "\n" + "设备：" + (model == null ? "Unknown" : model.deviceName) + "\n" + "视频路径：" + videoUri.toString() + "\n" + "模型输入尺寸：" + inputSize[0] + "x" + inputSize[1]);
        Logger.i("RalvoVelProcessor", "RalvoVelProcessor 初始化结束");
    }

    /**
     * Flushes the 60-frame buffer. If the buffer is full and a model is present, it packs the
     * frames into a tensor and queues an InferenceTask. In every case the finally block releases
     * the stored Mats except the shared blank frame, clears every slot and resets bufferSize.
     * frameIn carries the skip count, and originalFrameNo the raw number of the last frame.
     */
    public final void asyncProcess(int frameIn, int nowFrameNo, int originalFrameNo) {
        Mat blankFrameRef = this.blankFrame;
        Mat[] frameBufferRef = this.frameBuffer;
        Logger.i("RalvoVelProcessor", "asyncProcess started, currentFrameNo: " + nowFrameNo + ", rawFrameNo: " + originalFrameNo + ", bufferSize: " + bufferSize);

        try {
            // An empty buffer has nothing to flush; the finally block still runs.
            if (this.bufferSize == 0) {
                Logger.i("RalvoVelProcessor", "跳过推理处理，bufferSize为0, rawFrameNo: " + originalFrameNo);
                return;
            }

            // Only whole batches can fill the 5×12 tensor. A partial count such as 59 is dropped
            // rather than read with empty slots.
            if (this.bufferSize % 60 != 0) {
                Logger.e("RalvoVelProcessor", "当前计算的bufferSize不能整除 frameIn*batch, bufferSize=" + bufferSize + ", frameIn*batch=60, rawFrameNo: " + originalFrameNo);
                return;
            }

            if (model != null) {
                System.currentTimeMillis();
                var inputTensor = prepareInputTensor(this.frameBuffer);
                System.currentTimeMillis();

                // The tensor is built on this thread and only inference runs on the executor. The
                // Future's value is later read as a list of track lines.
                var future = executor.submit(new InferenceTask(this, inputTensor, frameIn, originalFrameNo, 1));
                pendingFutures.add(future);
            } else {
                Logger.w("RalvoVelProcessor", "asyncProcess: 暂无推理器, rawFrameNo: " + originalFrameNo);
            }
        }  finally {
            // Safe to run after submission, because the tensor holds copies of the pixel data.
            // Skipping the blank frame keeps it usable for later padding.
            int i = 0;
            while (i < frameBufferRef.length) {
                var mat = frameBufferRef[i];
                if (mat != null && mat != blankFrameRef) {
                    mat.release();
                }
                frameBufferRef[i] = null;
                i++;
            }
            this.bufferSize = 0;
        }
    }

    /**
     * Pads a partial buffer with blank frames up to 60 and flushes it. Both frame numbers advance
     * by the kept-frame spacing frameIn + 1 per pad, e.g. bufferSize 45 gets 15 blanks and both
     * numbers grow by 15 (by 30 when frameIn is 1). Fewer than 3 frames returns without flushing.
     */
    public final void fillBlankFramesAndProcess(int frameIn, int lastSuccessFrameNo, int lastSuccessRawFrameNo) {
        // 少于 3 帧时无处理价值
        if (this.bufferSize < 3) {
            Logger.w("RalvoVelProcessor", "fillBlankFramesAndProcess: 无处理价值，bufferSize < 3, bufferSize: " + this.bufferSize);
            return;
        }

        // 需要填充空白 frame
        while (this.bufferSize % 60 != 0) {
            // Stores the shared blank frame by reference, so no new Mat is allocated for each pad.
            this.frameBuffer[this.bufferSize++] = this.blankFrame;
            lastSuccessFrameNo += frameIn + 1;
            lastSuccessRawFrameNo += frameIn + 1;
        }
        this.asyncProcess(frameIn, lastSuccessFrameNo, lastSuccessRawFrameNo);
    }

    /**
     * Copies 60 single-channel frames into a [5][12][288][512] float tensor. Frame k goes to batch
     * k / 12, slot k % 12; for example, frame 25 lands at [2][1]. All 60 entries must be non-null
     * float Mats holding at least 288 × 512 values.
     */
    public final float[][][][] prepareInputTensor(Mat[] frames) {
        // 维度: [5, 12, inputSize[1], inputSize[0]]
        Logger.i("RalvoVelProcessor", "prepareInputTensor called with batchSize: " + 5 + ", frameIn: " + 12);
        float[][][][] tensor = new float[5][12][inputSize[1]][inputSize[0]];

        int height = inputSize[1], width = inputSize[0];

        // 准备 buffer，用于批量传输
        float[] rgbBuffer = new float[inputSize[0] * inputSize[1]]; // 单帧的数据

        // 遍历每个 frame 进行批量处理
        for (int batch = 0; batch < 5; batch++) {
            for (int frameIndex = 0; frameIndex < 12; frameIndex++) {
                Mat mat = frames[(batch * 12) + frameIndex];
                mat.get(0, 0, rgbBuffer); // 一次性获取整帧的数据

                // 填充到 tensor 中
                int innerIndex = 0;

                // 逐行复制到对应的位置
                for (int y = 0; y < height; y++) {
                    System.arraycopy(rgbBuffer, innerIndex, tensor[batch][frameIndex][y], 0, width);
                    innerIndex += width;
                }
            }
        }
        Logger.i("RalvoVelProcessor", "prepareInputTensor completed successfully.");
        return tensor;
    }


    /**
     * Shuts down the executor, which lets queued tasks finish but does not wait for them. Then it
     * closes the post-processor's writer, frees buffered frames, stops the reader and frees the
     * blank frame. Any exception, including the RuntimeException that wraps a writer close
     * failure, is logged by the outer catch and skips the remaining steps.
     */
    public final void releaseResources() {
        Logger.i("RalvoVelProcessor", "开始释放 RalvoVelProcessor 资源...");
        try {
            executor.shutdown();
            try {
                if (postProcessor != null) {
                    ((FileWriter) postProcessor.writer).close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // 释放剩余帧的内存
            for (Mat frame : frameBuffer) {
                if (frame != null) {
                    frame.release();
                }
            }

            var reader = frameReader;
            if (reader != null) {
                reader.stopReading();
            }
            blankFrame.release();
        } catch (Exception e) {
            Logger.e("RalvoVelProcessor", "关闭资源错误", e);
        }
    }

    /**
     * The rallies list is passed to the reader unchanged; a null list is special-cased only in the
     * log.
     */
    public final void startReading(List rallies) {
        Logger.i("RalvoVelProcessor", "开始读取视频，rallies size: " + (rallies != null ? rallies.size() : "null"));
        if (frameReader == null) {
            Logger.e("RalvoVelProcessor", "startReading 失败，frameReader 为 null");
            return;
        }

        // Recorded just before reading starts, so reported costs cover both decoding and
        // processing.
        startTimeMillis = System.currentTimeMillis();
        frameReader.startReading(rallies);
    }

    @Override
    public final void ignoreFrame(int done, int total) {
        if (done % 60 == 0) {
            progress.setCurrent(done);
            progress.setTotal(total);
            progress.setCost(System.currentTimeMillis() - startTimeMillis);
            progressListener.accept(progress);
        }
    }

    @Override
    public final void onFrameAvailable(Object data, Integer rowStride, int width, int height, int frameNo, int observitionFrameNo, int totalFrameCount, int skipped, int rallyIndex) {
        if (skipped > 0 && ((observitionFrameNo % (skipped + 1)) != 0)) {
            return;
        }

        long startTime = System.currentTimeMillis();

        progress.setCurrent(frameNo);
        progress.setTotal(totalFrameCount);
        progress.setCost(System.currentTimeMillis() - startTimeMillis);
        progressListener.accept(progress);

        Mat image;
        try {
            // A conversion failure goes through onError, which releases resources; the frame is
            // not stored.
            image = ByteBufferConvertMat.convertToGreenChannel((ByteBuffer) data, width, height, rowStride, inputSize);
        } catch (RuntimeException e) {
            Logger.e("RalvoVelProcessor", "精剪帧转换失败 " + width + "x" + height, e);
            onError(e);
            return;
        }
        int i = (observitionFrameNo - 1) / (skipped + 1);
        Mat transImage = TransformUtils.transImage(image);
        this.frameBuffer[i % 60] = transImage;
        this.bufferSize++;
        // The flush point comes from the observation number, so it fires on the last kept frame of
        // each 60-frame cycle.
        if (observitionFrameNo % ((skipped + 1) * 60) == 0) {
            Logger.i("RalvoVelProcessor", "Triggering asyncProcess at frameNo: " + observitionFrameNo);
            this.asyncProcess(skipped, observitionFrameNo, frameNo);
        }
        preprocessCost.addAndGet((System.currentTimeMillis() - startTime));
    }

    @Override
    public final void onRallyFinished(int observitionFrameNo, int fps, int rawFrameNo, int rallyIndex, int rawLaseFrameNo) {
        Mat blankFrameRef = this.blankFrame;
        Mat[] frameBufferRef = this.frameBuffer;
        Logger.i("RalvoVelProcessor", "onRallyFinished called, rallyIndex: " + observitionFrameNo + ", rallyFrame: " + fps + ", endFrame: " + rawLaseFrameNo);
        try {
            this.fillBlankFramesAndProcess(rawFrameNo, fps, rawLaseFrameNo);
        } catch (Exception e) {
            Logger.e("RalvoVelProcessor", "onRallyFinished fillBlankFramesAndProcess failed, rallyIndex: " + observitionFrameNo, e);
        } finally {
            // Repeats the clear from asyncProcess because fillBlankFramesAndProcess returns early
            // with fewer than 3 frames, and those frames must still be freed.
            for (int i = 0; i < frameBufferRef.length; i++) {
                Mat mat = frameBufferRef[i];
                if (mat != null && mat != blankFrameRef) {
                    mat.release();
                }
                frameBufferRef[i] = null;
            }
            this.bufferSize = 0;
        }
    }

    @Override
    public final void onDecodingFinished(int lastSuccessFrameNo, int videoTotalFrames, int fps) {
        try {
            VideoAnalysisProgress p = progress;
            Logger.i("RalvoVelProcessor", "视频解码结束，总帧数" + videoTotalFrames + ", 最后一帧 rawFrameNo: " + lastSuccessFrameNo);

            // 等待所有异步推理任务完成
            if (!pendingFutures.isEmpty()) {
                Logger.i("RalvoVelProcessor", "等待 " + pendingFutures.size() + " 个推理任务完成...");
                ArrayList waitWriteList = new ArrayList<>();
                int batchIdx = 0;
                // future.get blocks until each task ends. A failed or null result only advances
                // batchIdx, so the remaining batches are still collected.
                for (Future future : pendingFutures) {
                    try {
                        List trackLines = (List) future.get();
                        if (trackLines != null) {
                            trackLines.forEach(new TrackLineCollector(1, waitWriteList));
                            batchIdx++;
                            trackLines.size();
                        } else {
                            batchIdx++;
                        }
                    } catch (Exception e) {
                        Logger.e("RalvoVelProcessor", "等待batch=" + batchIdx + "，推理结果出错", e);
                        batchIdx++;
                    }
                }

                // 批量写入所有结果
                Logger.i("RalvoVelProcessor", "所有推理任务完成，准备写入结果。waitWriteList size: " + waitWriteList.size());
                // A single write after all batches finish, so lines are written in batch order.
                postProcessor.writeLines(waitWriteList);
            }

            // Status 1 and the full frame count tell the listener the run is complete.
            p.setCurrent(videoTotalFrames);
            p.setStatus(1);
            long cost = System.currentTimeMillis() - startTimeMillis;
            p.setCost(cost);
            progressListener.accept(p);
            // Video duration in ms, assuming 30 fps when fps is 0; the multiply is done in long to
            // avoid int overflow. For example, 3000 frames at 30 fps give 100000 ms, and a 50000
            // ms run then stores a rate of 0.5.
            int videoCost = (int) ((long) videoTotalFrames * 1000 / (fps == 0 ? 30 : fps));
            float rate = (float) cost / videoCost;

            ((SharedPreferences) AppHelper.getInstance().preferences).edit().putString("analysis_rate", String.valueOf(rate)).apply();

            Logger.i("RalvoVelProcessor", "视频处理成功，推理结束\n" + "视频总时长：" + videoCost + "ms\n" + "总耗时: " + cost + "\n" + "处理速率：" + rate + "\n" + "VideoRead耗时：" + videoReadCost.get() + "\n" + "前处理耗时：" + preprocessCost.get() + "\n" + "推理耗时：" + inferenceCost.get() + "\n" + "后处理耗时：" + postprocessCost.get());
            EventLogUtil.log(new EventLog("ANALYSIS_VIDEO_SUCCESS", new String[]{videoId, "\n视频总时长：" + videoCost + "ms", "\n总耗时: " + cost, "\n处理速率：" + rate, "\nVideoRead耗时：" + videoReadCost.get(), "\n前处理耗时：" + preprocessCost.get(), "\n推理耗时：" + inferenceCost.get(), "\n后处理耗时：" + postprocessCost.get()}));
        } catch (Exception e) {
            Logger.e("RalvoVelProcessor", "onDecodingFinished 发生异常", e);
        } finally {
            // Runs even if collecting, writing or logging failed, so the executor, writer and
            // frames are released.
            releaseResources();
        }
    }

    @Override
    public final void onError(Exception e) {
        Logger.e("RalvoVelProcessor", "Error processing video", e);
        VideoAnalysisProgress p = progress;
        p.setStatus(-1);
        p.setMessage(e.getMessage());
        p.setCost(System.currentTimeMillis() - startTimeMillis);
        progressListener.accept(p);
        releaseResources();
    }
}

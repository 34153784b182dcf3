/*
 * Receives decoded frames, keeps every (effectFrame+1)-th one, transforms it and stores it in a
 * 60-slot window; when the window fills it is copied into a 5×12 float tensor and submitted as an
 * InferenceTask to the executor. Partial windows are padded with blankFrame and sent at rally end
 * or when submitBatch finds a short buffer. At decoding end the stored futures are awaited in
 * submission order, their FramePoints become text lines through TrackLineCollector and
 * TrackPostProcessor writes them, then timing totals are logged and closeResources shuts
 * everything down. The window and bufferSize are reset after each submit, while the timing
 * counters are AtomicLong because worker tasks add to them as well.
 */
package tennis.tracking;

import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.utils.EventLogUtil;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TransformUtils;
import com.lanreto.ralvovel.video.VideoFrameReader;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.opencv.core.Mat;

/*
  屏幕录播的视频处理器
 */
public final class FrameCaptureProcessor implements VideoFrameReader.FrameCallback {

    /**
     * Turns model output into FramePoints and holds the result FileWriter that closeResources
     * closes.
     */
    public TrackPostProcessor postProcessor;
    // 线程池
    public ThreadPoolExecutor executor;
    /**
     * Slots 0 to 59 of the current window; a frame's slot comes from its frame number, not from
     * bufferSize.
     */
    public Mat[] frameBuffer;
    /**
     * Shared filler frame; it is skipped whenever a window is cleared and released only in
     * closeResources.
     */
    public Mat blankFrame;
    /**
     * Frames stored since the last submit; padBuffer raises it to a multiple of 60.
     */
    public int bufferSize;
    public long startTime;
    /**
     * Model input as [width, height]; toTensor and InferenceTask size their arrays from it.
     */
    public int[] inputSize;
    public TfliteModelHolder model;
    /**
     * Futures of submitted batches in submission order, awaited in onDecodingFinished.
     */
    public ArrayList futures;
    /**
     * Milliseconds summed over the whole run and logged at decoding end.
     */
    public AtomicLong preprocessTime;
    public AtomicLong inferenceTime;
    public AtomicLong postprocessTime;

    @Override
    public void onError(Exception e) {
        // A decoding error ends the run: resources are closed and pending futures are never
        // collected.
        Logger.e("CaptureTrackProcessor","Error processing video", e);
        this.closeResources();
    }

    @Override
    public void  ignoreFrame(int frame, int total){

    }

    @Override
    public void onFrameAvailable(Object frameObj, Integer duration, int rotation, int frame, int total, int start, int finish, int effectFrame, int skipFame) {
        // Only frames whose start is a multiple of effectFrame+1 are kept, e.g. with effectFrame 1
        // only even frames; effectFrame 0 keeps every frame.
        if( effectFrame>0 && start % (effectFrame + 1) != 0 ){
            return;
        }

        long preprocessSTime = System.currentTimeMillis();

        // Example with effectFrame 1: kept frames 2, 4, ..., 120 give (start-1)/2 = 0 to 59, so
        // frame 120 lands in slot 59 and frame 122 wraps to slot 0.
        Mat originalMat = (Mat) frameObj;
        // 直接用index%60来计算缓冲区位置
        int index = ((start - 1) / (effectFrame + 1) ) % 60;
        // The buffer holds the transformed Mat, which submitBatch or onRallyFinished release
        // later.
        Mat transImage = TransformUtils.transImage(originalMat);
        frameBuffer[index] = transImage;
        bufferSize++;
        // Fires on the frame that fills slot 59, e.g. frame 120 when effectFrame is 1.
        if ((start ) % ((effectFrame+1)*60) == 0) {
            submitBatch(effectFrame, total);
        }
        // The measured time includes building the tensor whenever a batch is sent.
        long preprocessETime = System.currentTimeMillis();
        preprocessTime.addAndGet(preprocessETime - preprocessSTime);

    }

    @Override
    public void onRallyFinished(int rallyIndex, int rallyWinner, int effectSingleFrame, int singleFrame, int frame) {
        // The finally runs even if padding or submission throws, so the next rally starts with
        // empty slots and bufferSize 0.
        try {
            //处理残留帧buffer
            padBuffer(effectSingleFrame , frame);
        } finally {
            // 释放所有Mat
            for (int i = 0; i < frameBuffer.length; i++) {
                Mat mat = frameBuffer[i];
                if (mat != null && mat != blankFrame) {
                    mat.release();
                }
                frameBuffer[i] = null;
            }

            bufferSize=0;
        }
    }

    public void padBuffer(int effectSingleFrame,int frame) {
        // With fewer than 3 frames nothing is padded or submitted from here.
        if( bufferSize<3){
            return;
        }

        // 用空白帧补齐到60的倍数
        while (bufferSize % 60 != 0 ) {
            // Padding goes by count but fills only empty slots, so a frame stored at its slot in
            // the window is kept. Example: 45 frames in slots 0 to 44 means slots 45 to 59 get
            // blankFrame and bufferSize becomes 60.
            bufferSize++;
            if (frameBuffer[bufferSize - 1] == null) {
                frameBuffer[bufferSize - 1] = blankFrame;
            }
        }
        // bufferSize is now a multiple of 60, so submitBatch skips its own padding branch and
        // sends the window.
        submitBatch(effectSingleFrame ,frame);

    }

    @Override
    public void onDecodingFinished(int frame, int total, int duration) {
        try {
            long endTime = startTime;
            Logger.i("CaptureTrackProcessor","视频解码结束，总帧数"+total);

            // 等待所有任务完成
            if (!futures.isEmpty()){
                ArrayList<String> pointLines =  new ArrayList<>();
                int j=0;
                // Each get blocks until that batch is done, so lines are gathered in submission
                // order, which is frame order.
                for(final Object f: futures){
                    try {
                        final Future s = (Future) f;
                        final Object res = s.get();
                        // InferenceTask returns null when inference or post-processing failed, so
                        // such a batch adds no lines.
                        if (res!=null){
                            List point= (List) res;
                            // Mode 0 appends one text line per detected point of each FramePoints.
                            point.forEach(new TrackLineCollector(0, pointLines));
                            j++;
                            point.size();
                        }else {
                            j++;
                        }
                    } catch (Exception e) {
                        Logger.e("CaptureTrackProcessor","等待batch="+j+"，推理结果出错",e);
                        j++;
                    }
                }
                postProcessor.writeLines(pointLines);
            }
            Logger.i("CaptureTrackProcessor","视频处理成功，推理结束"+"\n"+
                    "视频总时长："+(total/duration)*1000+"ms"+"\n"+"总耗时: " + (System.currentTimeMillis() - endTime)+"\n"+
                    "前处理耗时："
                    + preprocessTime.get()+"\n"
                    + "推理耗时："
                    + inferenceTime.get()+"\n"
                    + "后处理耗时："
                    + postprocessTime.get()
            );
            EventLogUtil.log(new EventLog("CAPTURE_VIDEO_SUCCESS","\n"+
                    "视频总时长-ms："+(total/duration)*1000,"\n"+"总耗时: " + (System.currentTimeMillis() - endTime),"\n"+
                    "前处理耗时："
                    + preprocessTime.get(),"\n"
                    + "推理耗时："
                    + inferenceTime.get(),"\n"
                    + "后处理耗时："
                    + postprocessTime.get()
            ));

        }catch (Exception e){
            Logger.e("CaptureTrackProcessor","",e);
        }
        finally {
            // Runs after success or failure, so the executor is shut down and the writer closed
            // either way.
            this.closeResources();
        }

    }

    /**
     * 提交一个batch（5x12=60张图）
     */
    public void submitBatch(int effectSingleFrame ,int frame) {

        int i = 0;
        // 缓冲区图片数不是60的倍数时，将其补齐
        try {
            // Nothing has been stored since the last submit, so no task is created; the finally
            // still clears every slot.
            if (bufferSize == 0) {
                Logger.i("CaptureTrackProcessor","跳过推理处理："+frame);
                return;
            }else if (bufferSize % 60 != 0) {
                Logger.w("CaptureTrackProcessor","当前计算的bufferSize不能整除，需要补帧，bufferSize="+bufferSize);
                padBuffer(effectSingleFrame ,frame );
                // padBuffer has already sent the padded window and reset bufferSize to 0, so
                // returning avoids sending it twice; with fewer than 3 frames it does nothing and
                // the short window is sent, toTensor filling the gaps.
                if (bufferSize == 0) {
                    return;
                }
            }

            if (this.model != null) {
                // 开始前捕获时间
                System.currentTimeMillis();
                // The tensor holds copies of the pixel data, so the window's Mats can be released
                // in finally while the task runs later.
                float[][][][] input = toTensor(frameBuffer);
                // 停止计时
                System.currentTimeMillis();
                // batchId receives the skip count and frameId the current frame; collectPoints
                // uses both to number the output frames.
                InferenceTask task = new InferenceTask(this, input,effectSingleFrame, frame, 0);
                Future submit = executor.submit(task);
                futures.add(submit);
            } else {
                Logger.w("CaptureTrackProcessor","暂无推理器");
            }

        } finally {
            // 在线程提交后释放资源（确保任务已进入队列）
            for (; i < frameBuffer.length; i++) {
                Mat mat = frameBuffer[i];
                if (mat != null && mat != blankFrame) {
                    mat.release();
                }
                frameBuffer[i] = null;
            }

            bufferSize=0;

        }
    }
    /**
     * 将Mat图像数据转换成四维张量
     * @return float[5][12][imageHeight][imageWidth] 四维张量
     */
    public float[][][][] toTensor(Mat[] framesBuffer) {
        // 预创建核心数据结构
        final float[][][][] tensor = new float[5][12][inputSize[1]][inputSize[0]];
        // 预分配单通道缓冲区（复用内存）
        final float[] channelBuffer = new float[inputSize[0] * inputSize[1]];

        // 三维循环转换（5批次 × 12通道 × 图像像素）
        for (int bn = 0; bn < 5; bn++) {
            for (int frame = 0; frame < 12; frame++) {
                // Slots map in order to 5 groups of 12, e.g. slot 29 goes to group 2, position 5.
                int index = bn * 12 + frame;

                Mat mat = framesBuffer[index];

                // A missing frame reuses the previous slot, or blankFrame when that slot is empty
                // too or at slot 0; only one step back is tried.
                if (mat == null) {
                    Logger.i("CaptureTrackProcessor","缺失帧");
                    if (index > 0) {
                        mat = framesBuffer[index - 1];
                    }

                    if (mat == null) {
                        Logger.i("CaptureTrackProcessor","缺失帧，使用空白帧补齐：idx="+index);

                        mat = blankFrame;

                    }

                }

                //将每帧数据复制到缓冲区
                mat.get(0, 0, channelBuffer);

                // 将一维缓冲区转换为二维 [高][宽]
                int offset = 0;
                // mat.get reads pixels row by row into channelBuffer, so each Mat must be a
                // single-channel float image of inputSize; each width-long row is then copied into
                // tensor[bn][frame][h].
                for (int h = 0; h < inputSize[1]; h++) {
                    System.arraycopy(
                            channelBuffer, offset,
                            tensor[bn][frame][h], 0,
                            inputSize[0]
                    );
                    offset += inputSize[0];
                }
            }

        }

        return tensor;
    }

    public void closeResources() {
        try {
            // shutdown lets queued batches run but accepts no new ones and does not wait for them.
            this.executor.shutdown();
            try {
                ((FileWriter) this.postProcessor.writer).close();
            } catch (IOException e) {
                // The rethrown error is caught by the outer handler, so the Mats below are then
                // not released.
                throw new RuntimeException(e);
            }
            // 释放剩余的Mat
            for (Mat mat : frameBuffer) {
                if (mat != null) {
                    mat.release();
                }
            }
            blankFrame.release();
        } catch (Exception e) {
            Logger.e("CaptureTrackProcessor","关闭资源错误",e);
        }


    }
}

/*
 * Callable that runs one 5×12 batch through the model interpreter and turns the output into
 * FramePoints. Mode 0 reads the model, input size, post-processor and timers from a
 * FrameCaptureProcessor; any other mode reads them from a VideoTrackProcessor. A failure during
 * inference or post-processing is logged and the task returns null, which onDecodingFinished
 * treats as a batch without points.
 */
package tennis.tracking;

import com.google.gson.Gson;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.video.VideoFrameReader;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class InferenceTask implements Callable {
   public final int mode;
   public final float[][][][] input;
   /**
    * From FrameCaptureProcessor these hold the skip count and the last kept frame number; both go
    * unchanged to collectPoints.
    */
   public final int batchId;
   public final int frameId;
   /**
    * Cast by mode outside the try blocks, so a type mismatch escapes call and surfaces through
    * Future.get.
    */
   public final VideoFrameReader.FrameCallback processor;

   public InferenceTask(VideoFrameReader.FrameCallback processor, float[][][][] input, int batchId, int frameId, int mode) {
      this.mode = mode;
      this.processor = processor;
      this.input = input;
      this.batchId = batchId;
      this.frameId = frameId;
   }

   @Override
   public final Object call() {
      switch (this.mode) {
         case 0:

            FrameCaptureProcessor captureTrackProcessor = (FrameCaptureProcessor) this.processor;
            ArrayList failedResult = null;

            try {
               long inferenceStart = System.currentTimeMillis();
               // Same 5×12×height×width shape as the input, one heatmap per frame.
               float[][][][] output = new float[5][12][captureTrackProcessor.inputSize[1]][captureTrackProcessor.inputSize[0]];
               captureTrackProcessor.model.interpreter.run(this.input, output);

               // 停止计时并记录结果
               long endTime = System.currentTimeMillis();
               long duration = endTime - inferenceStart;
               Logger.i("CaptureTrackProcessor",  "正式推理" + " cost:（ms） " + duration);
               // 原子累加推理耗时
               captureTrackProcessor.inferenceTime.addAndGet(duration);
               // Inference and post-processing times go into separate counters shared with the
               // processor and other tasks.
               long postStart = System.currentTimeMillis();
               ArrayList points = captureTrackProcessor.postProcessor.collectPoints(batchId, frameId, output);
               new Gson().toJson(points);
               // 后处理耗时统计结束
               long postDuration = System.currentTimeMillis() - postStart;
               captureTrackProcessor.postprocessTime.addAndGet(postDuration);
               return points;
            } catch (Exception e) {
               Logger.e("CaptureTrackProcessor", "推理或后处理失败", e);
            }

            // Null signals a failed batch to the code awaiting the future.
            return failedResult;
         default:
            // Same steps as mode 0 against a VideoTrackProcessor, with its own cost counters and
            // log tag.
            VideoTrackProcessor videoTrackProcessor = (VideoTrackProcessor) this.processor;
            ArrayList emptyResult = null;

            try {
               long inferenceStart = System.currentTimeMillis();
               float[][][][] output = new float[5][12][videoTrackProcessor.inputSize[1]][videoTrackProcessor.inputSize[0]];
               videoTrackProcessor.model.interpreter.run(this.input, output);

               // 停止计时并记录结果
               long endTime = System.currentTimeMillis();
               long duration = endTime - inferenceStart;
               Logger.i("RalvoVelProcessor",  "正式推理" + " cost:（ms） " + duration);
               // 原子累加推理耗时
               videoTrackProcessor.inferenceCost.addAndGet(duration);
               long postStart = System.currentTimeMillis();
               ArrayList points = videoTrackProcessor.postProcessor.collectPoints(batchId, frameId, output);
               new Gson().toJson(points);

               // 后处理耗时统计结束
               long postDuration = System.currentTimeMillis() - postStart;
               videoTrackProcessor.postprocessCost.addAndGet(postDuration);
               return points;
            } catch (Exception e) {
               Logger.e("RalvoVelProcessor", "推理或后处理失败", e);
               return emptyResult;
            }
      }


   }
}

/*
 * Converts model output into per-frame point lists and writes text lines to a result file. The
 * (String, int[]) constructor sets mode 0 with a BlobDetector, an identity affine transform, 12
 * frames per group, the heatmap size and an appending FileWriter on an emptied file, which
 * collectPoints and writeLines rely on. addKnot, interpolate, waveValue and the mode 2 toString
 * instead treat writer as sorted double knot positions, detector as float periods and offsets as
 * double running values. The fields are typed Object and cast at each use, so each method works
 * only with the field types its caller set.
 */
package tennis.tracking;

import com.lanreto.ralvovel.utils.BlobDetector;
import com.lanreto.ralvovel.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import wave.WaveFunction;

/**
 * 轨迹处理器
 */
public final class TrackPostProcessor {
   public final int mode;

   // 斑点检测器
   public Object detector;

   // 每组帧数
   public int frameStep;
   //输出文件
   public Object writer;
   public Object offsets;
   public Object frameSize;


   /**
    * Mode 2 leaves every field unset, so the knot arrays must be assigned before addKnot or
    * interpolate; other modes get frameStep -1 and empty lists.
    */
   public TrackPostProcessor(int mode) {
      this.mode=mode;
      switch (mode) {
         case 2:
            break;
         default:
            frameStep = -1;
            writer = new ArrayList();
            offsets = new ArrayList();
      }

   }

   public TrackPostProcessor(String result, int[] frame) {

      this.mode= 0;
      this.detector = new BlobDetector(0.5f);
      // 仿射变换矩阵（单位变换）
      float[][][][] transform = new float[1][][][];
      // One 2×3 identity matrix, so collectPoints leaves blob centres unchanged.
      transform[0] = new float[1][][];
      transform[0][0] = new float[2][];
      transform[0][0][0] = new float[]{1.0F, 0.0F, 0.0F};
      transform[0][0][1] = new float[]{0.0F, 1.0F, 0.0F};
      this.offsets = transform;
      // Matches the 12 frames per group of the 5×12 tensor and drives frame numbering in
      // collectPoints.
      this.frameStep = 12;
      // Read as [width, height] of each heatmap.
      this.frameSize = frame;
      File resultFile = new File(result);
      // An existing file is deleted and recreated empty, so earlier results are not appended to.
      if (resultFile.exists()) {
         Logger.i("PostProcessor",result+", 结果文件已存在，删除:"+resultFile.delete());
         try {
            Logger.i("PostProcessor",result+ ", flag="+resultFile.createNewFile());

         } catch (IOException e) {
            throw new RuntimeException(e);
         }


      }

      try {

         // The writer stays open across batches; FrameCaptureProcessor.closeResources closes it.
         this.writer = new FileWriter(resultFile,true);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }

   }

   public String toString() {
      switch (this.mode) {
         case 2:
            return "pos =" + Arrays.toString((double[])this.writer) + " period=" + Arrays.toString((float[])this.detector);
         default:
            return  super.toString();
      }
   }

   public void addKnot(double position, float period) {
      // Keeps positions sorted: binarySearch gives the insertion point (or the match index), both
      // arrays grow by one and shift right from there. Example: positions [0.0, 1.0] and 0.5 give
      // index 1, so positions become [0.0, 0.5, 1.0] with the period at index 1. offsets becomes a
      // zeroed array of the new length.
      int newLength = ((float[])this.detector).length + 1;
      int index = Arrays.binarySearch((double[])this.writer, position);
      if (index < 0) {
         index = -index - 1;
      }

      this.writer = Arrays.copyOf((double[])this.writer, newLength);
      this.detector = Arrays.copyOf((float[])this.detector, newLength);
      this.offsets = new double[newLength];
      double[] positions = (double[])this.writer;
      System.arraycopy(positions, index, positions, index + 1, newLength - index - 1);
      float[] periods = (float[])this.detector;
      System.arraycopy(periods, index, periods, index + 1, newLength - index - 1);
      ((double[])this.writer)[index] = position;
      ((float[])this.detector)[index] = period;
   }

   public double interpolate(double position) {
      // Clamps to 0 and 1 outside the range; inside it needs knots on both sides of position,
      // since it reads index i and i-1.
      if (position <= 0.0) {
         return 0.0;
      } else if (position >= 1.0) {
         return 1.0;
      } else {
         double u = position;
         int i = Arrays.binarySearch((double[])this.writer, u);
         i = i < 0 ? -i - 1 : i;
         float s = ((float[])this.detector)[i];
         float t = ((float[])this.detector)[i - 1];
         double t0 = ((double[])this.writer)[i];
         double t1 = ((double[])this.writer)[i - 1];
         // Integrates a period varying linearly from knot i-1 to knot i and adds offsets[i-1].
         // Example: positions [0, 1], periods [1, 3], offsets[0] 0, position 0.5: df = 2, result
         // 0.25 + 0.5 = 0.75.
         double df = (double)(s - t) / (t0 - t1);
         double th = (u * u - t1 * t1) * df / 2.0 + ((u - t1) * (t - df * t1) + ((double[])this.offsets)[i - 1]);
         return th;
      }
   }

   public double waveValue(double time, double phase) {
      // frameStep picks the shape: 1 square (+1 while the fraction is below 0.5), 2 triangle
      // starting at 0, 3 rising sawtooth, 4 falling sawtooth, 5 cosine, 6 one minus a squared
      // triangle, 7 the WaveFunction held in frameSize sampled at the fraction, otherwise sine;
      // all have period 1 in p for p ≥ 0.
      double p = this.interpolate(time) + phase;
      switch (this.frameStep) {
         case 1:
            return Math.signum(0.5 - p % 1.0);
         case 2:
            return 1.0 - Math.abs((p * 4.0 + 1.0) % 4.0 - 2.0);
         case 3:
            return (p * 2.0 + 1.0) % 2.0 - 1.0;
         case 4:
            return 1.0 - (p * 2.0 + 1.0) % 2.0;
         case 5:
            return Math.cos(p * 6.283185307179586);
         case 6: {
            double triangle = 1.0 - Math.abs(p * 4.0 % 4.0 - 2.0);
            return 1.0 - triangle * triangle;
         }
         case 7:
            return ((WaveFunction)this.frameSize).valueAt(p % 1.0);
         default:
            return Math.sin(6.283185307179586 * p);
      }
   }

   //(5,12,h,w ),list<60 points>
   public ArrayList collectPoints(int  effectSingleFrame,int frame ,float[][][][] rawdatas) {
         // Each h×w slice is copied row by row into a new single-channel float Mat (OpenCV type
         // 5), keeping the 5 groups of 12; h and w come from frameSize.
         ArrayList<List<Mat>> framewatches = new ArrayList<>(rawdatas.length);

         int h = ((int[])this.frameSize)[1];
         int w = ((int[])this.frameSize)[0];
         int count = h * w;
         for (int i = 0; i < rawdatas.length; i++) {
            ArrayList<Mat> channelList = new ArrayList<>(rawdatas[i].length);

            for (int i_ = 0; i_ < rawdatas[i].length; i_++) {

               Mat image = new Mat(h, w, 5);
               float[] values = new float[count];

               int offset = 0;
               int j = 0;
               while (j < h) {
                  System.arraycopy(rawdatas[i][i_][j], 0, values, offset, w);
                  offset += w;
                  ++j;
               }
               image.put(0, 0, values);
               channelList.add(image);
            }
            framewatches.add(channelList);
         }

         List<float[][]> transforms = Arrays.asList(((float[][][][])this.offsets)[0]);
         ArrayList darts = new ArrayList();
         // 检测每张热力图中的目标，并将坐标做仿射变换
         if (!framewatches.isEmpty()) {
            int groupCount = framewatches.size();
            int step = this.frameStep;
            int interval = effectSingleFrame + 1;
            // frame is the batch's last kept frame. Example: 5 groups, step 12, interval 2 and
            // frame 120 give firstFrame 2, and group 4 channel 11 maps to 22 + 96 + 2 = 120.
            int firstFrame = frame - groupCount * step * interval + interval;
            // 遍历每个通道分组
            for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
               List<Mat> channels = framewatches.get(groupIndex);
               int channelCount = channels.size();
               // Only the first matrix in offsets is used, for every group.
               float[][] affine = transforms.get(0);
               // 遍历通道内所有图像
               for (int channelIndex = 0; channelIndex < channelCount; channelIndex++) {
                  Mat source = channels.get(channelIndex);
                  Mat img32FC1 = new Mat();
                  source.convertTo(img32FC1, 5);
                  // These steps compute the sigmoid 1/(1+exp(-x)) per pixel, mapping raw output to
                  // values between 0 and 1 before blob detection.
                  Core.multiply(img32FC1, new Scalar(-1.0), img32FC1);
                  Core.exp(img32FC1, img32FC1);
                  Core.add(img32FC1, new Scalar(1.0), img32FC1);
                  Mat img32FC = new Mat(img32FC1.rows(), img32FC1.cols(), img32FC1.type(), new Scalar(1.0));
                  Core.divide(img32FC, img32FC1, img32FC1);
                  img32FC.release();
                  // 特征检测与坐标转换
                  Object[] blobs = ((BlobDetector)this.detector).detectBlobConComp(img32FC1);
                  // Both Mats are released once blobs are found, so no per-slice image outlives
                  // this iteration.
                  source.release();
                  img32FC1.release();
                  List<float[]> centers = (List<float[]>)blobs[0];
                  List blobInfo = (List)blobs[1];
                  ArrayList<float[]> transformed = new ArrayList<>(centers.size());

                  // 应用仿射变换：[a11 a12 tx; a21 a22 ty]
                  for (float[] point : centers) {
                     // Example with the identity matrix: centre (10, 20) gives rx = 0·20 + 1·10 +
                     // 0 = 10 and ry = 1·20 + 0·10 + 0 = 20.
                     float[] rowX = affine[0];
                     float rx = rowX[1] * point[1] + rowX[0] * point[0] + rowX[2];
                     float[] rowY = affine[1];
                     float ry = rowY[1] * point[1] + rowY[0] * point[0] + rowY[2];
                     transformed.add(new float[]{rx, ry});
                  }
                  FramePoints t = new FramePoints();
                  t.points = new ArrayList<>();
                  new ArrayList<>();
                  t.points = transformed;
                  // Advances by interval per channel and step·interval per group, so the 60 slices
                  // map to consecutive kept frames ending at frame.
                  t.frameIndex = channelIndex * interval + (groupIndex * step * interval + firstFrame);
                  darts.add(t);
               }
            }
         }
         return darts;
   }

   public void writeLines(ArrayList lines){
      if (lines.isEmpty()){
         return;
      }
      // A trailing newline lets the next call start on a fresh line, and flush puts the lines in
      // the file before close.
      try {
         // 使用换行符连接所有行
         ((FileWriter)this.writer).write(String.join("\n", lines)+"\n");
         ((FileWriter)this.writer).flush();
         // Cleared only after a successful write; on IOException the lines stay in the caller's
         // list.
         lines.clear();
      } catch (IOException e) {
         Logger.e("PostProcessor","写入文件出错",e);
      }
   }


}

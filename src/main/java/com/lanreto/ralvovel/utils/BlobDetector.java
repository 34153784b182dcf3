/*
 * Finds blobs in a score map by binarizing pixels above a threshold, grouping them into connected
 * components and reducing each component to a score-weighted centroid. The result is an Object[]
 * holding two index-aligned lists: float[]{x, y} centroids and Float total weights. Both lists are
 * empty when nothing exceeds the threshold or no component is found.
 */
package com.lanreto.ralvovel.utils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class BlobDetector {
    private final float scoreThreshold;
    private static final String TAG = "BlobDetector";


    public BlobDetector(float scoreThreshold ) {
        this.scoreThreshold = scoreThreshold;
    }

    /**
     * score must be a single-channel float Mat whose rows*cols values can be read into a float
     * array; it is only read here and is never released.
     */
    public Object[] detectBlobConComp(Mat score) {
        List<float[]> bestCentral = new ArrayList<>();
        List<Float> bestBlob = new ArrayList<>();

        // Returns before any Mat is allocated when no pixel is above the threshold.
        if (Core.minMaxLoc(score).maxVal <= scoreThreshold) {
            return new Object[]{bestCentral, bestBlob};
        }

        Mat binary = new Mat();
        Imgproc.threshold(score, binary, scoreThreshold, 1.0, Imgproc.THRESH_BINARY);
        binary.convertTo(binary, 0);  // 转成8位图像

        Mat labels = new Mat();
        int numLabels = Imgproc.connectedComponents(binary, labels);
        binary.release();

        // Label 0 is the background, so a count of one means there is no foreground component.
        if (numLabels <= 1) {
            labels.release();
            return new Object[]{bestCentral, bestBlob};
        }

        int width = score.cols();
        int height = score.rows();
        int total = width * height;

        // a) 一次性整块读出标签和分数
        int[] labelsArr = new int[total];
        float[] scoreArr = new float[total];
        labels.get(0, 0, labelsArr);
        labels.release();
        score.get(0, 0, scoreArr);

        // b) 用数组累加：1..numLabels-1 （跳过背景0）
        double[] sumX = new double[numLabels];
        double[] sumY = new double[numLabels];
        double[] sumW = new double[numLabels];

        // c) 单次扫描像素，按分数加权累加坐标
        for (int i = 0; i < total; i++) {
            int label = labelsArr[i];
            if (label == 0) continue;           // 背景
            // The data is row-major, so index 7 in a width-5 map gives x=2, y=1.
            int x = i % width;
            int y = i / width;
            float s = scoreArr[i];              // 权重
            sumX[label] += x * s;
            sumY[label] += y * s;
            sumW[label] += s;
        }

        // d) 收集各分量的质心（跳过背景0）
        for (int label = 1; label < numLabels; label++) {
            double w = sumW[label];
            // The negated comparison also skips a NaN sum.
            if (!(w > 0)) continue;             // 该标签无像素
            // Example: pixels (2,3) with score 0.5 and (4,3) with score 1.5 give sumW 2 and
            // centroid (3.5, 3).
            float cx = (float) (sumX[label] / w);
            float cy = (float) (sumY[label] / w);
            bestCentral.add(new float[]{cx, cy});
            bestBlob.add((float) sumW[label]);  // 保留总权重
        }

        return new Object[]{bestCentral, bestBlob};
    }
}

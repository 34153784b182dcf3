/*
 * Normalises an image matrix per channel for model input: it converts it to 32-bit float,
 * subtracts a mean and divides by a standard deviation.
 */
package com.lanreto.ralvovel.utils;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class TransformUtils {

    private static final float[] mean = new float[]{0.485f, 0.456f, 0.406f};
    private static final float[] std = new float[]{0.229f, 0.224f, 0.225f};

    /**
     * 预处理
     */
    public static Mat transImage(Mat img) {
        Mat dst = new Mat();

        // convertTo changes only the depth and keeps the input's channel count and value range, so
        // an 8-bit value of 255 becomes 255.0 before normalisation. The result is a new Mat; img
        // is left unchanged.
        img.convertTo(dst, CvType.CV_32FC3);
        // Uses the per-channel mean and std entries. For example, 1.0 in the first channel becomes
        // (1.0 − 0.485) / 0.229 ≈ 2.25.
        Core.subtract(dst, new Scalar(mean[0], mean[1], mean[2]), dst); // 0.485, 0.456, 0.406
        Core.divide(dst, new Scalar(std[0], std[1], std[2]), dst); // 0.229, 0.224, 0.225
        return dst;
    }
}

/*
 * Computes 2x3 affine matrices that scale an image about its centre so that its longer side fits
 * the output width, using OpenCV to solve each matrix from three point pairs. scale takes a source
 * Bitmap and returns one forward matrix to the input size plus one inverse matrix per output
 * scale, each size half the one before. Nothing is cached, and each call rebuilds every matrix
 * from the sizes given to the constructor.
 */
package com.lanreto.ralvovel.utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class ScaleTransformer {
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;
    private int[] outScales;

    /**
     * Get the transformation matrix
     */
    private float[][] getTransform(Bitmap src,
                                   int outputWidth, int outputHeight,
                                   boolean inv) {
        return getTransform(src.getWidth(), src.getHeight(),
                outputWidth, outputHeight, inv);
    }


    /**
     * The scale s is the longer source side, so the whole image fits and keeps its aspect ratio;
     * e.g. 640x480 into 320x320 gives centre (320, 240), s = 640 and a uniform factor of 0.5,
     * mapping the centre to (160, 160).
     */
    public static float[][] getTransform(int srcWidth,  int srcHeight,
                                   int outputWidth, int outputHeight,
                                   boolean inv) {
        // get_affine_transform with shift=[0,0]
        float c[] = {srcWidth / 2.0f, srcHeight / 2.0f};
        float s = 1.0f * Math.max(srcHeight, srcWidth);

        return getAffineTransform(c, s, 0, outputWidth, outputHeight, new float[]{0.0f, 0.0f}, inv);
    }

    public ScaleTransformer(int inputWidth, int inputHeight, int outputWidth, int outputHeight, int[] outScales) {
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.outScales = outScales;
    }

    /**
     * Get the affine transformation matrix
     */
    public static float[][] getAffineTransform(float[] center,
                                               float scale,
                                               float rot,
                                               int output_w,
                                               int output_h,
                                               float[] shift,
                                               boolean inv)
    {
        // 定义 src 和 dst 为 Point[3]
        Point[] src = new Point[3];
        Point[] dst = new Point[3];

        // Callers in this file always pass rot = 0, which turns the auxiliary direction into a
        // vector pointing straight up with length scale / 2.
        double rot_rad = rot * Math.PI / 180.0;
        float[] src_result = getDir(new float[] { 0, -0.5f * scale }, rot_rad);
        
        // 中心 → shift 點
        src[0] = new Point((center[0] + scale * shift[0]),
                (center[1] + scale * shift[1]));
        
        // dst[0]=(w*0.5, h*0.5)
        dst[0] = new Point(output_w * 0.5, output_h * 0.5);
        
        // auxiliary point src[1], plus shift
        src[1] = new Point((center[0] + src_result[0] + scale * shift[0]),
                (center[1] + src_result[1] + scale * shift[1]));
        // The second pair maps a point half a scale above the source centre to a point half the
        // output width above the output centre, which fixes the factor at output_w / scale;
        // output_h only places the centre.
        dst[1] = new Point(output_w * 0.5, (output_h * 0.5) - output_w * 0.5f);


        // 第三點
        src[2] = getThirdPoint(src[0], src[1]);
        dst[2] = getThirdPoint(dst[0], dst[1]);
        
        MatOfPoint2f srcPointArray = new MatOfPoint2f(src);
        MatOfPoint2f dstPointArray = new MatOfPoint2f(dst);
        
        Mat trans;

        // inv=true: inverse transform (output -> source)
        if (inv) {
            // Swapping the point arrays yields the output-to-source mapping directly, with no
            // matrix inversion.
            trans = Imgproc.getAffineTransform(dstPointArray, srcPointArray);
        } else {
            trans = Imgproc.getAffineTransform(srcPointArray, dstPointArray);
        }

        // final step, copy the 2x3 matrix into a float array
        float[][] ret = new float[2][3];
        // OpenCV returns a 2x3 single-channel matrix, so element [0] of each get is the value,
        // narrowed here to float.
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 3; x++)
                ret[y][x] = (float) trans.get(y, x)[0];

        return ret;
    }

    private static float[] getDir(float src[], double rot_rad)
    {
        float sn = (float)Math. sin(rot_rad);
        float cs = (float)Math.cos(rot_rad);
        float[] src_rot = new float[2];
        src_rot[0] = src[0] * cs - src[1] * sn;
        src_rot[1] = src[0] * sn + src[1] * cs;
        return src_rot;
    }

    private static Point getThirdPoint(Point a, Point b) {
        return new Point(
                a.x - (b.y - a.y),
                a.y + (b.x - a.x)
        );
    }

    /**
     * Call this function to get the transformation matrix
     */
    public TransformResult scale(Bitmap srcMat) {
        // Keys are the values taken from outScales, so a repeated value overwrites the earlier
        // entry.
        Map<Integer, float[][]> trans_output_inv = new HashMap<>();

        // get the affine matrix of source
        float[][] trans_input = getTransform(srcMat, inputWidth, inputHeight,false);

        //get the inverse affine matrix of each output scale
        int outw = outputWidth;
        int outh = outputHeight;

        // Each entry's size comes from its position in the array, not its value: the first uses
        // the full output size and each later one halves it with integer division, so 200x150
        // gives 200x150, then 100x75, then 50x37.
        for (int s : outScales) {
            trans_output_inv.put(s, getTransform(srcMat, outw, outh,true));

            outw /= 2;
            outh /= 2;
        }

        return new TransformResult(trans_input, trans_output_inv);
    }

    public static class TransformResult {
        public float [][] transInput;
        public Map<Integer, float[][]> transOutputsInv;

        public TransformResult (float [][] transInput, Map<Integer, float[][]> transOutputsInv) {
            this.transInput = transInput;
            this.transOutputsInv = transOutputsInv;
        }
    }
}

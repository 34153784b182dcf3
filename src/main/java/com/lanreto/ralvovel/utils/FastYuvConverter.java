/*
 * Turns a three-plane camera Image into a small single-channel frame. convert copies the Y, U and
 * V planes into Mats, upsamples the chroma to full size, merges and converts to RGB, keeps the
 * green channel and shrinks it to 512 pixels wide with the source aspect ratio. The full-size Mats
 * and the returned Mat are allocated once and reused, so each call overwrites the previous result.
 */
package com.lanreto.ralvovel.utils;

import org.opencv.core.CvType;

import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import org.opencv.core.Size;

public class FastYuvConverter {
    private int width;
    private int height;

    /**
     * The output width is fixed; targetH is not read, because the output height comes from scaleH.
     */
    private int targetW = 512;
    private int targetH = 288;
    private double scaleH;

    private Mat yMat;
    private Mat uMat;
    private Mat vMat;

    private Mat uMatFull;
    private Mat vMatFull;
    private Mat yuvMat;
    private Mat rgbMat;
    private Mat greenmat;
    private Mat smallMaterial;

    public FastYuvConverter(int width, int height) {
        this.width = width;
        this.height = height;

        // 预分配 Mat
        uMatFull = new Mat(this.height, this.width, CvType.CV_8UC1);
        vMatFull = new Mat(this.height, this.width, CvType.CV_8UC1);
        yuvMat = new Mat();
        rgbMat = new Mat(this.height, this.width, CvType.CV_8UC3);
        greenmat = new Mat(this.height, this.width, CvType.CV_8UC1);
        // targetW × rows / cols, so a 1920×1080 source gives 512 × 1080 / 1920 = 288.
        scaleH = (double) this.targetW / ((double) greenmat.cols() / (double) greenmat.rows());
        smallMaterial = new Mat(this.targetW, this.targetH, CvType.CV_8UC1);
    }

    /**
     * The returned Mat is the shared smallMaterial, so a caller must copy it before the next call
     * if it needs to keep it.
     */
    public Mat convert(Image image) {
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        // 用各平面的缓冲区创建 Mat
        yMat = planeToMat(yPlane, this.height, this.width);
        // Chroma is read at half width and half height, so the planes must be 2×2 subsampled.
        uMat = planeToMat(uPlane, this.height /2, this.width/2);
        vMat = planeToMat(vPlane, this.height /2, this.width/2);

        // 上采样（必须）
        Imgproc.resize(uMat, uMatFull, new Size(rgbMat.cols(), rgbMat.rows()), 0, 0, Imgproc.INTER_LINEAR);
        Imgproc.resize(vMat, vMatFull, new Size(rgbMat.cols(), rgbMat.rows()), 0, 0, Imgproc.INTER_LINEAR);

        // 合并 YUV
        Core.merge(Arrays.asList(yMat, uMatFull, vMatFull), yuvMat);
        // planeToMat allocates new Mats every frame, so they are released once merged.
        yMat.release();
        uMat.release();
        vMat.release();

        // 转 RGB
        Imgproc.cvtColor(yuvMat, rgbMat, Imgproc.COLOR_YUV2RGB);
        // Channel 1 of the RGB Mat is green.
        Core.extractChannel(rgbMat, greenmat, 1);

        // The destination is resized to width 512 and height scaleH, whatever size it was
        // allocated with.
        Imgproc.resize(greenmat, smallMaterial, new Size(targetW, scaleH), 0, 0, Imgproc.INTER_AREA);

        return smallMaterial;
    }

    /**
     * Packs a plane into a tightly packed rows × cols byte Mat by taking every pixelStride-th byte
     * of each row, so padding and interleaved chroma bytes are dropped.
     */
    private static Mat planeToMat(Image.Plane plane, int rows, int cols) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Holds only the bytes the pixels occupy, e.g. 960 pixels at stride 2 need 1919 bytes, so
        // the last row never reads past the end of the buffer even when that row has no padding
        // after it.
        byte[] row = new byte[(cols - 1) * pixelStride + 1];
        byte[] data = new byte[rows * cols];
        for (int r = 0; r < rows; r++) {
            // Rows start rowStride bytes apart, which can be more than cols × pixelStride.
            buffer.position(r * rowStride);
            buffer.get(row, 0, row.length);
            for (int c = 0; c < cols; c++) {
                data[r * cols + c] = row[c * pixelStride];
            }
        }
        Mat mat = new Mat(rows, cols, CvType.CV_8UC1);
        mat.put(0, 0, data);
        return mat;
    }
}

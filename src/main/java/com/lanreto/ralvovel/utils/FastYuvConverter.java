package com.lanreto.ralvovel.utils;

import imaging.MatType;

import android.media.Image;

import java.util.Arrays;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import imaging.Size2;

public class FastYuvConverter {
    private int width;
    private int height;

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

    /**
     * Output Mats are allocated once here and reused by every convert call.
     */
    public FastYuvConverter(int width, int height) {
        this.width = width;
        this.height = height;

        // 预分配 Mat
        uMatFull = new Mat(this.height, this.width, MatType.SINGLE_CHANNEL);
        vMatFull = new Mat(this.height, this.width, MatType.SINGLE_CHANNEL);
        yuvMat = new Mat();
        rgbMat = new Mat(this.height, this.width, MatType.THREE_CHANNEL);
        greenmat = new Mat(this.height, this.width, MatType.SINGLE_CHANNEL);
        scaleH = (double) this.targetW / ((double) greenmat.r() / (double) greenmat.j());
        smallMaterial = new Mat(this.targetW, this.targetH, MatType.SINGLE_CHANNEL);
    }

    /**
     * The image must have three planes and match the width and height given to the constructor.
     */
    public Mat convert(Image image) {
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        // 用各平面的缓冲区创建 Mat
        yMat = new Mat(this.height, this.width, MatType.SINGLE_CHANNEL, yPlane.getBuffer());
        // Chroma is read at half width and half height, e.g. 1920x1080 frames with 960x540 U and V
        // planes. Odd sizes round down.
        uMat = new Mat(this.height /2, this.width/2, MatType.SINGLE_CHANNEL, uPlane.getBuffer());
        vMat = new Mat(this.height /2, this.width/2, MatType.SINGLE_CHANNEL, vPlane.getBuffer());

        // 上采样（必须）
        Imgproc.e(uMat, uMatFull, new Size2(rgbMat.r(), rgbMat.j()), 1);
        Imgproc.e(vMat, vMatFull, new Size2(rgbMat.r(), rgbMat.j()), 1);

        // 合并 YUV
        Core.g(Arrays.asList(yMat, uMatFull, vMatFull), yuvMat);

        // 转 RGB
        Imgproc.b(yuvMat, rgbMat, 85);
        Core.e(rgbMat, greenmat);

        Imgproc.e(greenmat, smallMaterial, new Size2(targetW, scaleH), 3);

        // The same smallMaterial instance comes back on every call, so copy it before the next
        // convert if it must be kept.
        return smallMaterial;
    }
}

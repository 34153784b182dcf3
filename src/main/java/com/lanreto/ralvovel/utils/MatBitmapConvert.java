/*
 * Converts between Android Bitmap and OpenCV Mat through OpenCV's Utils: bitmapToMat fills a new
 * empty Mat, and matToBitmap first allocates an ARGB_8888 bitmap of cols × rows to copy into.
 */
package com.lanreto.ralvovel.utils;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class MatBitmapConvert {

    /**
     * Bitmap转换成Mat图片
     */
    public static Mat bitmapToMat(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    /**
     * Mat图片转换成Bitmap
     */
    public static Bitmap matToBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

}

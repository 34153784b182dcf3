/*
 * Debug helpers that print the top-left corner of an OpenCV Mat to standard output, either as each
 * element's channel values in JSON or as packed 3-byte pixels read one row at a time and shown in
 * R, G, B order.
 */
package com.lanreto.ralvovel.utils;

import com.google.gson.Gson;

import org.opencv.core.Mat;
import org.pytorch.Tensor;

/**
 * 调试打印工具类
 *
 */
public class PrintUtils {

    // 打印Mat对象的数值（仅打印前maxRows x maxCols像素）
    public static void printMat(Mat mat, int maxRows, int maxCols) {
        int rows = mat.rows();
        int cols = mat.cols();

        System.out.println("Printing Mat (first " + maxRows + "x" + maxCols + " pixels):");

        Gson gson = new Gson();
        // Math.min clamps the loops, so limits larger than the Mat are allowed: maxRows 5 on a
        // 3-row Mat prints rows 0 to 2.
        for (int i = 0; i < Math.min(maxRows, rows); i++) {
            for (int j = 0; j < Math.min(maxCols, cols); j++) {
                // Mat.get returns one double per channel, so a 3-channel Mat prints as a
                // three-element JSON array.
                double[] pixel = mat.get(i, j);
                String json = gson.toJson(pixel);
                String str = "[" + i + "][" + j + "] " + json;

                System.out.println(str);
            }
        }
    }

    /**
     * Assumes 8-bit pixels of 3 bytes in B, G, R order; rowData holds cols*3 bytes, so a single
     * get call fills one full row.
     */
    public static void printRgbFrame(Mat bgrFrame, int maxRows, int maxCols) {
        int rows = bgrFrame.rows();
        int cols = bgrFrame.cols();

        // 用于存储一行的RGB数据
        byte[] rowData = new byte[cols * 3];

        System.out.println("Printing RGB Frame (first " + maxRows + "x" + maxCols + " pixels):");

        // 逐行处理
        for (int row = 0; row < Math.min(maxRows, rows); row++) {
            // 获取整行数据
            bgrFrame.get(row, 0, rowData);

            // 处理该行的每个像素
            for (int col = 0; col < Math.min(maxCols, cols); col++) {
                // Pixel col starts at byte col*3, so column 4 reads bytes 12, 13 and 14 as B, G
                // and R.
                int baseIdx = col * 3;

                // 获取RGB值
                int b = rowData[baseIdx] & 0xFF;
                // The & 0xFF mask turns Java's signed byte into 0..255, so byte -1 prints as 255.
                int g = rowData[baseIdx + 1] & 0xFF;
                int r = rowData[baseIdx + 2] & 0xFF;

                // 打印当前像素的RGB值
                System.out.printf("[%d][%d] R:%3d G:%3d B:%3d | ", row, col, r, g, b);
            }
            // Each row's pixels are printed on a single line, so this ends that line.
            System.out.println();
        }
    }

    // 未实现：调用时总是抛出NullPointerException
    public static void printTensor(Tensor tensor, int maxElements) {
        throw null;
    }

}

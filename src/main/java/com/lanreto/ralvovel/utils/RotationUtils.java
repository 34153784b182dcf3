/*
 * Rotates a 2D point about the origin by an angle in radians, counter-clockwise when y points up.
 */
package com.lanreto.ralvovel.utils;

public class RotationUtils {
    public static float[] getDir(float[] srcPoint, double rad) {
        // 验证输入参数
        if (srcPoint == null || srcPoint.length != 2) {
            throw new IllegalArgumentException("srcPoint 必须是非空且长度为2的float数组");
        }
        // 提取源点坐标
        float srcX = srcPoint[0];
        float srcY = srcPoint[1];
        // 预计算正弦和余弦值
        double sn = Math.sin(rad);
        double cs = Math.cos(rad);
        // 应用旋转公式计算目标点坐标
        float descX = (float) (srcX * cs - srcY * sn);
        float descY = (float) (srcY * cs + srcX * sn);
        // 返回目标坐标
        return new float[]{descX, descY};
    }
}

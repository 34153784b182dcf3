package com.lanreto.ralvovel.utils;

// 点工具方法类
public class PointUtils {
    
    /**
     * 计算第三个点
     * 根据两个点计算第三个点，使BC与BA垂直且长度相等（BA绕B旋转90度得到BC）
     * 
     * @param point1 第一个点 [x, y]
     * @param point2 第二个点 [x, y]
     * @return 第三个点 [x, y]
     */
    public static float[] getThirdPoint(float[] point1, float[] point2) {
        // Calculate point C
        // point1, point2为两点坐标，点类型为float类型。[[x1,y1], [x2,y2],[x,y]]
        if (point1 == null || point2 == null ||
                point1.length != 2 || point2.length != 2) {
            throw new IllegalArgumentException("点必须为非空且长度为2的float数组");
        }

        float x1 = point1[0];
        float x2 = point2[0];
        float y1 = point1[1];
        float y2 = point2[1];
        // Rotates BA by +90° about B: A=(1,0), B=(0,0) gives C=(0,1). With y pointing down on
        // screen, this turn looks clockwise.
        float x = x2 - (y1 - y2);
        float y = y2 + (x1 - x2);
        return new float[] {x, y};
    }
}

/*
 * Formats the dimensions of float arrays of rank one to four as text such as [2, 3, 4], taking the
 * length at each level from the first element of the level above.
 */
package com.lanreto.ralvovel.utils;

public class ShapeUtil {
    public static String getShape(float[] data) {
        StringBuilder shape = new StringBuilder();
        shape.append("[");
        shape.append(data.length);
        shape.append("]");
        return shape.toString();
    }
    /**
     * Only data[0] is measured for inner sizes, so a jagged array reports its first row's length
     * and an empty outer array throws ArrayIndexOutOfBoundsException; the same holds at each level
     * of the deeper overloads.
     */
    public static String getShape(float[][] data) {
        StringBuilder shape = new StringBuilder();
        shape.append("[");
        shape.append(data.length);
        shape.append(", ");
        shape.append(data[0].length);
        shape.append("]");
        return shape.toString();
    }
    public static String getShape(float[][][] data) {
        StringBuilder shape = new StringBuilder();
        shape.append("[");
        shape.append(data.length);
        shape.append(", ");
        shape.append(data[0].length);
        shape.append(", ");
        shape.append(data[0][0].length);
        shape.append("]");
        return shape.toString();
    }
    /**
     * E.g. new float[1][3][224][224] gives [1, 3, 224, 224].
     */
    public static String getShape(float[][][][] data) {
        StringBuilder shape = new StringBuilder();
        shape.append("[");
        shape.append(data.length);
        shape.append(", ");
        shape.append(data[0].length);
        shape.append(", ");
        shape.append(data[0][0].length);
        shape.append(", ");
        shape.append(data[0][0][0].length);
        shape.append("]");
        return shape.toString();
    }
}

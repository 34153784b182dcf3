/*
 * Applies a 2x3 affine matrix to one 2D point and rejects any other shapes with
 * IllegalArgumentException.
 */
package com.lanreto.ralvovel.utils;

public class AffineTransform {

    public static float[] affineTransform(float[] pt, float[][] t) {
        if (pt == null || pt.length != 2) {
            throw new IllegalArgumentException("pt must be a non-null array of length 2");
        }
        if (t == null || t.length != 2 || t[0].length != 3 || t[1].length != 3) {
            throw new IllegalArgumentException("t must be a 2x3 matrix");
        }

        // The point is lifted to (x, y, 1) so the third column acts as a translation; for example,
        // t = [[1,0,5],[0,1,-2]] maps (3,4) to (8,2).
        float[] xy = new float[] {pt[0], pt[1], 1};
        float[] result = new float[2];

        float x = t[0][0] * xy[0] + t[0][1] * xy[1] + t[0][2] * xy[2];
        float y = t[1][0] * xy[0] + t[1][1] * xy[1] + t[1][2] * xy[2];

        result[0] = x;
        result[1] = y;

        return result;
    }
}

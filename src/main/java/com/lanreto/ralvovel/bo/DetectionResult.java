/*
 * Plain holder that pairs a float array xy with a float score.
 */
package com.lanreto.ralvovel.bo;

public class DetectionResult {
    public float[] xy;
    public float score;
}

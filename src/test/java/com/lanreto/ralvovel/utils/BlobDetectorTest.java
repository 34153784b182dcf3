/*
 * Checks BlobDetector.detectBlobConComp on float score maps. Cells strictly above the threshold
 * are grouped into connected regions, and each region yields an {x, y} centroid weighted by its
 * scores, plus the sum of those scores.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.util.List;

/** Heat-map blobs above the threshold become score-weighted centroids, one per connected region. */
public class BlobDetectorTest {

    @BeforeClass
    public static void loadOpenCv() {
        assertTrue(OpenCVLoader.initDebug());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void eachRegionAboveThresholdGivesItsWeightedCentroid() {
        Mat score = Mat.zeros(20, 30, CvType.CV_32FC1);
        // put takes the row and then the column, so these cells sit at y 5 and x 5 to 7.
        score.put(5, 5, 0.9f);
        score.put(5, 6, 0.7f);
        score.put(5, 7, 0.3f); // below the threshold: not part of the blob
        score.put(10, 20, 0.8f);

        // The result is an Object array: element 0 is the list of centers and element 1 the list
        // of weights, hence the unchecked casts.
        Object[] blobs = new BlobDetector(0.5f).detectBlobConComp(score);
        List<float[]> centers = (List<float[]>) blobs[0];
        List<Float> weights = (List<Float>) blobs[1];
        assertEquals(2, centers.size());
        // x = (5·0.9 + 6·0.7) / 1.6 = 8.7 / 1.6 = 5.4375, and y is 5 for both cells.
        assertArrayEquals(new float[]{(5 * 0.9f + 6 * 0.7f) / 1.6f, 5f}, centers.get(0), 1e-4f);
        assertArrayEquals(new float[]{20f, 10f}, centers.get(1), 1e-4f);
        assertEquals(1.6f, weights.get(0), 1e-4f);
    }

    @Test
    public void noScoreAboveThresholdGivesNoBlob() {
        Mat score = Mat.zeros(20, 30, CvType.CV_32FC1);
        // A score equal to the threshold is not above it, so this lone cell yields no blob.
        score.put(3, 3, 0.5f);
        Object[] blobs = new BlobDetector(0.5f).detectBlobConComp(score);
        assertTrue(((List<?>) blobs[0]).isEmpty());
    }
}

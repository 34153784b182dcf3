/*
 * Raw Comparator that casts both arguments to VideoSummaryItem and leaves the ordering to the
 * activity's capture-time comparison.
 */
package com.lanreto.ralvovel.view;

import java.util.Comparator;

public final class VideoSummaryComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return AISummarySettingActivity.compareByCaptureTime((AISummarySettingActivity.VideoSummaryItem) a, (AISummarySettingActivity.VideoSummaryItem) b);
    }
}

/*
 * Carries one progress value to one of two export listeners when run, so a float produced
 * elsewhere can be handed over as a Runnable. Index 0 targets the AI summary export listener and
 * any other index targets the highlight export listener. The listener object must be of the
 * matching type, or the cast fails.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;

public final class ExportProgressRunnable implements Runnable {
    // selects which export listener receives the progress
    public final int switching_field;
    public final float progress;
    public final SegmentedVideoExportHelper.ExportProgressListener listener;

    /**
     * Argument order is listener, progress, then index.
     */
    public ExportProgressRunnable(SegmentedVideoExportHelper.ExportProgressListener listener, float f, int i) {
        this.switching_field = i;
        this.listener = listener;
        this.progress = f;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0:
                AISummaryExportActivity.SummaryExportListener.handleProgress((AISummaryExportActivity.SummaryExportListener) this.listener, this.progress);
                return;
            default:
                HighlightExportActivity.HighlightExportListener.handleProgress((HighlightExportActivity.HighlightExportListener) this.listener, this.progress);
                return;
        }
    }
}

/*
 * Runs one of two static SegmentedVideoExportHelper notifications for a stored listener. Type 0
 * reports a cancelled export, and any other type reports a failed composition build.
 */
package com.lanreto.ralvovel.utils;

public final class ExportProgressRunnable implements Runnable {
    public final int type;
    public final SegmentedVideoExportHelper.ExportProgressListener listener;

    public ExportProgressRunnable(SegmentedVideoExportHelper.ExportProgressListener exportProgressListener, int i) {
        this.type = i;
        this.listener = exportProgressListener;
    }

    @Override
    public final void run() {
        int type = this.type;
        SegmentedVideoExportHelper.ExportProgressListener exportProgressListener = this.listener;
        // Only 0 is matched explicitly; 1 or any other int takes the composition-build failure
        // path.
        switch (type) {
            case 0:
                SegmentedVideoExportHelper.reportExportCancelled(exportProgressListener);
                return;
            default:
                SegmentedVideoExportHelper.notifyCompositionBuildFailed(exportProgressListener);
                return;
        }
    }
}

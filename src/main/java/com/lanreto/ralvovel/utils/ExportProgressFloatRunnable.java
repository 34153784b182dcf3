package com.lanreto.ralvovel.utils;

public final class ExportProgressFloatRunnable implements Runnable {
    public final int type;
    public final SegmentedVideoExportHelper.ExportProgressListener listener;
    public final float progress;

    public ExportProgressFloatRunnable(SegmentedVideoExportHelper.ExportProgressListener exportProgressListener, float f, int i) {
        this.type = i;
        this.listener = exportProgressListener;
        this.progress = f;
    }

    @Override
    public final void run() {
        int type = this.type;
        SegmentedVideoExportHelper.ExportProgressListener exportProgressListener = this.listener;
        float f = this.progress;
        // Passes one progress value to the listener. Type 0 is the segment poller's progress, type 1
        // reports plain progress, and any other value reports merge progress.
        switch (type) {
            case 0:
                exportProgressListener.onProgress(f);
                return;
            case 1:
                exportProgressListener.onProgress(f);
                return;
            default:
                exportProgressListener.onProgress(f);
                return;
        }
    }
}

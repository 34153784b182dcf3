/*
 * Delivers one stored exception to an export listener's onError when run, so the error report can
 * be handed to another thread or handler as a plain Runnable.
 */
package com.lanreto.ralvovel.utils;

public final class ExportErrorRunnable implements Runnable {
    public final int type;
    public final SegmentedVideoExportHelper.ExportProgressListener listener;
    public final Exception exception;

    public ExportErrorRunnable(SegmentedVideoExportHelper.ExportProgressListener exportProgressListener, Exception exc, int i) {
        this.type = i;
        this.listener = exportProgressListener;
        this.exception = exc;
    }

    @Override
    public final void run() {
        int type = this.type;
        SegmentedVideoExportHelper.ExportProgressListener exportProgressListener = this.listener;
        Exception exc = this.exception;
        // The type 0 branch and every other type make the same onError call with the same
        // exception, so the type value does not change the outcome.
        switch (type) {
            case 0:
                exportProgressListener.onError(exc);
                return;
            default:
                exportProgressListener.onError(exc);
                return;
        }
    }
}

/*
 * Unpacks two untyped objects and casts them to suit the type. Type 0 forwards export progress
 * from a ProgressHolder, type 1 shows a download error toast for a Context and Exception, and any
 * other type reports a finished highlight File to the export listener.
 */
package com.lanreto.ralvovel.utils;

import android.content.Context;

import androidx.media3.transformer.ProgressHolder;

import java.io.File;

public final class ExportTaskRunnable implements Runnable {
    public final int type;
    /**
     * The first and second fields must match the classes the chosen branch casts to, or run throws
     * ClassCastException when it executes.
     */
    public final Object first;
    public final Object second;

    public ExportTaskRunnable(int i, Object obj, Object secondObj) {
        this.type = i;
        this.first = obj;
        this.second = secondObj;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                SegmentedVideoExportHelper$2.reportProgress((SegmentedVideoExportHelper.ExportProgressListener) this.first, (ProgressHolder) this.second);
                return;
            case 1:
                DownloadApkUtil.showDownloadErrorToast((Context) this.first, (Exception) this.second);
                return;
            default:
                SegmentedVideoExportHelper.notifyHighlightCompleted((SegmentedVideoExportHelper.ExportProgressListener) this.first, (File) this.second);
                return;
        }
    }
}

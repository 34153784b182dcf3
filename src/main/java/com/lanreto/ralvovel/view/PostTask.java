/*
 * Defers one call to one of sixteen handlers across the export, preview, summary, member and video
 * detail screens, so a result produced elsewhere can be handed over as a Runnable. Each instance
 * carries one target and one argument, both plain Objects that run casts to the types its branch
 * expects. The index, target and argument must agree: index 1 needs a SummaryExportListener and a
 * String, while index 0 needs the same listener and a Throwable. A mismatch shows up only when run
 * executes, as a ClassCastException.
 */
package com.lanreto.ralvovel.view;

import android.graphics.Bitmap;

import androidx.media3.transformer.Composition;

import com.lanreto.ralvovel.api.resp.VideoResp;

public final class PostTask implements Runnable {
    // selects which target and handler the task runs
    public final int switching_field;
    public final Object target;
    public final Object argument;

    /**
     * Unlike the other indexed constructors shown, the index is the first argument here, followed
     * by target and argument.
     */
    public PostTask(int i, Object obj, Object obj2) {
        this.switching_field = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        // The argument type varies by index: a Throwable for 0, 3 and 5; an Exception for 6, 11
        // and 13; a Bitmap for 8; a Runnable for 9; a Composition for 10; a VideoResp for 14; and
        // a String otherwise. Index 15 and any unmatched value fall to the video detail message
        // handler.
        switch (this.switching_field) {
            case 0:
                AISummaryExportActivity.SummaryExportListener.handleError((AISummaryExportActivity.SummaryExportListener) this.target, (Throwable) this.argument);
                return;
            case 1:
                AISummaryExportActivity.SummaryExportListener.handleCompleted((AISummaryExportActivity.SummaryExportListener) this.target, (String) this.argument);
                return;
            case 2:
                ExportSettingsActivity.ExportCallback.handleSuccessMessage((ExportSettingsActivity.ExportCallback) this.target, (String) this.argument);
                return;
            case 3:
                ExportSettingsActivity.ExportCallback.handleErrorMessage((ExportSettingsActivity.ExportCallback) this.target, (Throwable) this.argument);
                return;
            case 4:
                HighlightExportActivity.HighlightExportListener.handleCompleted((HighlightExportActivity.HighlightExportListener) this.target, (String) this.argument);
                return;
            case 5:
                HighlightExportActivity.HighlightExportListener.handleError((HighlightExportActivity.HighlightExportListener) this.target, (Throwable) this.argument);
                return;
            case 6:
                AISummaryActivity.onLoadError((AISummaryActivity) this.target, (Exception) this.argument);
                return;
            case 7:
                AISummaryExportActivity.showMessage((AISummaryExportActivity) this.target, (String) this.argument);
                return;
            case 8:
                AISummaryExportActivity.onBitmapReady((AISummaryExportActivity) this.target, (Bitmap) this.argument);
                return;
            case 9:
                ExportSettingsActivity.runPending((ExportSettingsActivity) this.target, (Runnable) this.argument);
                return;
            case 10:
                HighlightPreviewActivity.onCompositionReady((HighlightPreviewActivity) this.target, (Composition) this.argument);
                return;
            case 11:
                HighlightPreviewActivity.onCompositionError((HighlightPreviewActivity) this.target, (Exception) this.argument);
                return;
            case 12:
                MemberSubscribeActivity.showMessage((MemberSubscribeActivity) this.target, (String) this.argument);
                return;
            case 13:
                VideoDetailActivity.onLoadError((VideoDetailActivity) this.target, (Exception) this.argument);
                return;
            case 14:
                VideoDetailActivity.onVideoLoaded((VideoDetailActivity) this.target, (VideoResp) this.argument);
                return;
            default:
                VideoDetailActivity.showMessage((VideoDetailActivity) this.target, (String) this.argument);
                return;
        }
    }
}

/*
 * Defers one of three calls so that it can be posted as a Runnable. It holds an untyped target, an
 * extra object and an int argument, and when run it casts them back to the types the mode needs.
 * Target and extra must match the mode, or run throws ClassCastException.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import com.lanreto.ralvovel.api.resp.GameRallyResp;

public final class DeferredActionRunnable implements Runnable {
    public final Object target;
    public final Object extra;
    public final int arg;
    public final int mode;

    /**
     * Shortcut for mode 2 that stores the int id and the view as arg and extra for
     * buildPreviewInBackground.
     */
    public DeferredActionRunnable(ExportSettingsActivity target, int id, View v) {
        this.mode = 2;
        this.target = target;
        this.arg = id;
        this.extra = v;
    }

    public DeferredActionRunnable(Object target, Object extra, int arg, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ((RoundSelectionBottomSheet.RoundAdapter.RoundViewHolder) target).fetchThumbnail((GameRallyResp) extra, arg);
                break;
            case 1:
                ((AISummarySettingActivity) target).setProcessingProgress((AISummarySettingActivity.VideoSummaryItem) extra, arg);
                break;
            default:
                ((ExportSettingsActivity) target).buildPreviewInBackground(arg, (View) extra);
                break;
        }
    }
}

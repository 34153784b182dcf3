package com.lanreto.ralvovel.view;

import android.view.View;

/**
 * Maps fourteen control clicks onto VideoPlayActivity. Several controls share one action; ids 0 to
 * 2 all toggle play and pause.
 */
public final class VideoPlayControlClickListener implements View.OnClickListener {
    // Selects which VideoPlayActivity control handler runs.
    public final int id;
    public final VideoPlayActivity activity;

    public VideoPlayControlClickListener(VideoPlayActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                VideoPlayActivity.dispatchPlayPauseButton(this.activity, view);
                return;
            case 1:
                VideoPlayActivity.dispatchPlayPauseIcon(this.activity, view);
                return;
            case 2:
                VideoPlayActivity.dispatchPlayPauseTap(this.activity, view);
                return;
            // Ids 3 to 5 change the play rate from different controls.
            case 3:
                VideoPlayActivity.dispatchChangePlayRateText(this.activity, view);
                return;
            case 4:
                VideoPlayActivity.dispatchChangePlayRateButton(this.activity, view);
                return;
            case 5:
                VideoPlayActivity.dispatchChangePlayRateTap(this.activity, view);
                return;
            // Ids 6 to 9 all go to clip handlers.
            case 6:
                VideoPlayActivity.dispatchClipButton(this.activity, view);
                return;
            case 7:
                VideoPlayActivity.dispatchClipClick(this.activity, view);
                return;
            case 8:
                VideoPlayActivity.dispatchClipButtonTwo(this.activity, view);
                return;
            case 9:
                VideoPlayActivity.dispatchClipTap(this.activity, view);
                return;
            case 10:
                VideoPlayActivity.dispatchEditEventTypeClick(this.activity, view);
                return;
            case 11:
                VideoPlayActivity.dispatchOpenEffectMenu(this.activity, view);
                return;
            case 12:
                VideoPlayActivity.dispatchShowExportMenu(this.activity, view);
                return;
            // Every id from 13 up shows the delete dialog, so a new control needs its own case
            // before this default.
            default:
                VideoPlayActivity.dispatchShowDeleteDialog(this.activity, view);
                return;
        }
    }
}

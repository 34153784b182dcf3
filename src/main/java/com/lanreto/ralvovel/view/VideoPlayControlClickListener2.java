/*
 * Routes clicks on eleven play controls of the video play screen to static methods on the
 * PlayControlHandler, passing the handler and the view. The controls range from play/pause and
 * rate changes to clip, mark and effect menu buttons. The index fixed at construction picks which
 * method runs, so each control needs its own instance.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class VideoPlayControlClickListener2 implements View.OnClickListener {
    // selects which control handler the click is dispatched to
    public final int switching_field;
    public final VideoPlayActivity.PlayControlHandler controls;

    public VideoPlayControlClickListener2(VideoPlayActivity.PlayControlHandler controls, int i) {
        this.switching_field = i;
        this.controls = controls;
    }

    @Override
    public final void onClick(View view) {
        // Indexes 0 to 9 are matched exactly; 10 and any value outside 0 to 9, negatives included,
        // run onMarkRallyClick, so a wrong index marks a rally instead of failing.
        switch (this.switching_field) {
            case 0:
                VideoPlayActivity.PlayControlHandler.onCleanSlowTextClickPlaceholder(this.controls, view);
                return;
            case 1:
                VideoPlayActivity.PlayControlHandler.onClipButtonClick(this.controls, view);
                return;
            case 2:
                VideoPlayActivity.PlayControlHandler.onChangeRateClick(this.controls, view);
                return;
            case 3:
                VideoPlayActivity.PlayControlHandler.onMarkChangeClick(this.controls, view);
                return;
            case 4:
                VideoPlayActivity.PlayControlHandler.onOpenEffectMenuClick(this.controls, view);
                return;
            case 5:
                VideoPlayActivity.PlayControlHandler.onEditEventTypeClick(this.controls, view);
                return;
            case 6:
                VideoPlayActivity.PlayControlHandler.onDismissMenuClick(this.controls, view);
                return;
            case 7:
                VideoPlayActivity.PlayControlHandler.onClipTapClick(this.controls, view);
                return;
            case 8:
                VideoPlayActivity.PlayControlHandler.onPlayRateClick(this.controls, view);
                return;
            case 9:
                VideoPlayActivity.PlayControlHandler.onPlayPauseClick(this.controls, view);
                return;
            default:
                VideoPlayActivity.PlayControlHandler.onMarkRallyClick(this.controls, view);
                return;
        }
    }
}

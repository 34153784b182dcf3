/*
 * Maps playback control clicks on VideoPlayActivity to actions. Several ids lead to the same
 * action, so distinct views can be wired with distinct ids yet behave alike.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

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
            // Ids 0 to 2 toggle play or pause, 3 to 5 change the play rate, 6 to 9 clip, 10 edits
            // the event type, and 11 opens the effect menu.
            case 0:
                this.activity.dispatchPlayOrPause();
                return;
            case 1:
                this.activity.dispatchPlayOrPause();
                return;
            case 2:
                this.activity.dispatchPlayOrPause();
                return;
            case 3:
                this.activity.changePlayRate();
                return;
            case 4:
                this.activity.changePlayRate();
                return;
            case 5:
                this.activity.changePlayRate();
                return;
            case 6:
                this.activity.clip();
                return;
            case 7:
                this.activity.clip();
                return;
            case 8:
                this.activity.clip();
                return;
            case 9:
                this.activity.clip();
                return;
            case 10:
                this.activity.toEditEventType();
                return;
            case 11:
                this.activity.openEffectMenu();
                return;
            case 12:
                // Id 12 and every id outside 0 to 12 hand the clicked view to listeners the
                // activity owns. Id 12 uses the export menu listener; the rest use deleteListener.
                this.activity.getCallExportMenu().onClick(view);
                return;
            default:
                this.activity.deleteListener.onClick(view);
                return;
        }
    }
}

/*
 * Routes clicks on six controls of the slow marker screen to six static handlers of
 * VideoSlowMarkerActivity, passing the activity and the view. The index fixed at construction
 * picks the handler.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class VideoSlowMarkerClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final VideoSlowMarkerActivity activity;

    public VideoSlowMarkerClickListener(VideoSlowMarkerActivity videoSlowMarkerActivity, int i) {
        this.switching_field = i;
        this.activity = videoSlowMarkerActivity;
    }

    @Override
    public final void onClick(View view) {
        // 0 to 4 are matched exactly; 5 and every other value, including negatives, go to the
        // sixth handler.
        switch (this.switching_field) {
            case 0:
                VideoSlowMarkerActivity.onFirstButtonClick(this.activity, view);
                return;
            case 1:
                VideoSlowMarkerActivity.onSecondButtonClick(this.activity, view);
                return;
            case 2:
                VideoSlowMarkerActivity.onThirdButtonClick(this.activity, view);
                return;
            case 3:
                VideoSlowMarkerActivity.onFourthButtonClick(this.activity, view);
                return;
            case 4:
                VideoSlowMarkerActivity.onFifthButtonClick(this.activity, view);
                return;
            default:
                VideoSlowMarkerActivity.onSixthButtonClick(this.activity, view);
                return;
        }
    }
}

/*
 * Sends a click to the ops feedback screen's back handler for index 0, or to its error panel
 * handler for any other index, with the activity and view as arguments.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class OpsFeedbackActionClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final OpsFeedbackActivity activity;

    public OpsFeedbackActionClickListener(OpsFeedbackActivity opsFeedbackActivity, int i) {
        this.switching_field = i;
        this.activity = opsFeedbackActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.switching_field) {
            case 0:
                OpsFeedbackActivity.onBackClick(this.activity, view);
                return;
            default:
                OpsFeedbackActivity.onErrorPanelClick(this.activity, view);
                return;
        }
    }
}

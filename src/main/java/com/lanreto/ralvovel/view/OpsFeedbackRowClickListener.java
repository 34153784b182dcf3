/*
 * Handles the resolve and ignore buttons on one row of the ops feedback list. It forwards the
 * feedback entry, its position and the row layout along with the clicked view. Index 0 resolves
 * and any other index ignores.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.LinearLayout;

import com.lanreto.ralvovel.api.resp.OpsFeedbackResp;

public final class OpsFeedbackRowClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final OpsFeedbackActivity activity;
    public final LinearLayout layout;
    public final OpsFeedbackResp feedback;
    public final int position;

    /**
     * The int right after the feedback is the row position, and the last int is the index;
     * swapping them would pick the wrong action and pass a wrong position.
     */
    public OpsFeedbackRowClickListener(OpsFeedbackActivity opsFeedbackActivity, OpsFeedbackResp opsFeedbackResp, int i, LinearLayout linearLayout, int i2) {
        this.switching_field = i2;
        this.activity = opsFeedbackActivity;
        this.feedback = opsFeedbackResp;
        this.position = i;
        this.layout = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        switch (this.switching_field) {
            case 0:
                OpsFeedbackActivity.onResolveClick(this.activity, this.feedback, this.position, this.layout, view);
                return;
            default:
                OpsFeedbackActivity.onIgnoreClick(this.activity, this.feedback, this.position, this.layout, view);
                return;
        }
    }
}

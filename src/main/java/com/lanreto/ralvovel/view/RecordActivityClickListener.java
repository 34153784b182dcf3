/*
 * Forwards clicks to RecordActivity's static handlers. Kind 0 goes to onPrimaryClick, kind 1 to
 * onSecondaryClick, and any other value to onOtherClick, always with the clicked view.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class RecordActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordActivity activity;

    public RecordActivityClickListener(RecordActivity recordActivity, int i) {
        this.kind = i;
        this.activity = recordActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        RecordActivity recordActivity = this.activity;
        // Out-of-range kinds, negative or large, are not rejected; they all reach onOtherClick.
        switch (i) {
            case 0:
                RecordActivity.onPrimaryClick(recordActivity, view);
                return;
            case 1:
                RecordActivity.onSecondaryClick(recordActivity, view);
                return;
            default:
                RecordActivity.onOtherClick(recordActivity, view);
                return;
        }
    }
}

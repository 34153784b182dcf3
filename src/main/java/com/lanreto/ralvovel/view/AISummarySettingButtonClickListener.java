/*
 * Turns clicks on three buttons of the AI summary settings screen into calls to static handlers on
 * the activity, passing the activity and the clicked view. One class serves all three buttons, and
 * the int given at construction picks the handler.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class AISummarySettingButtonClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final AISummarySettingActivity activity;

    public AISummarySettingButtonClickListener(AISummarySettingActivity aISummarySettingActivity, int i) {
        this.switching_field = i;
        this.activity = aISummarySettingActivity;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 and 1 are matched exactly; every other value, such as 2 or -1, reaches the third
        // handler.
        switch (this.switching_field) {
            case 0:
                AISummarySettingActivity.onFirstButtonClick(this.activity, view);
                return;
            case 1:
                AISummarySettingActivity.onSecondButtonClick(this.activity, view);
                return;
            default:
                AISummarySettingActivity.onThirdButtonClick(this.activity, view);
                return;
        }
    }
}

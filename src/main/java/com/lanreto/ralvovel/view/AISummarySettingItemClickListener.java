/*
 * Routes clicks on five per-item controls in the AI summary settings list to matching static
 * handlers, passing the activity, the bound item and the clicked view. Both the item and the index
 * are fixed at construction, so each control of each list row needs its own instance.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class AISummarySettingItemClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final AISummarySettingActivity activity;
    public final AISummarySettingActivity.VideoSummaryItem item;

    /**
     * Argument order is activity, item, then index; the index comes last even though it is stored
     * first.
     */
    public AISummarySettingItemClickListener(AISummarySettingActivity aISummarySettingActivity, AISummarySettingActivity.VideoSummaryItem videoSummaryItem, int i) {
        this.switching_field = i;
        this.activity = aISummarySettingActivity;
        this.item = videoSummaryItem;
    }

    @Override
    public final void onClick(View view) {
        // 0 to 3 pick the first four actions; any other value, such as 4, 9 or -1, runs the fifth.
        switch (this.switching_field) {
            case 0:
                AISummarySettingActivity.onItemFirstActionClick(this.activity, this.item, view);
                return;
            case 1:
                AISummarySettingActivity.onItemSecondActionClick(this.activity, this.item, view);
                return;
            case 2:
                AISummarySettingActivity.onItemThirdActionClick(this.activity, this.item, view);
                return;
            case 3:
                AISummarySettingActivity.onItemFourthActionClick(this.activity, this.item, view);
                return;
            default:
                AISummarySettingActivity.onItemFifthActionClick(this.activity, this.item, view);
                return;
        }
    }
}

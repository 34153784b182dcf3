/*
 * Routes a click to one of five static AISummaryExportActivity handlers, picked by the id given at
 * construction. The activity and the clicked view are passed along, so one listener type covers
 * the share, exit and reopen buttons.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class AISummaryExportClickListener implements View.OnClickListener {
    // Selects which AISummaryExportActivity click handler runs.
    public final int id;
    public final AISummaryExportActivity activity;

    public AISummaryExportClickListener(AISummaryExportActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 3 each have their own case. Every other id opens AISummaryActivity through the
        // default branch.
        switch (this.id) {
            case 0:
                AISummaryExportActivity.shareViaDouyin(this.activity, view);
                return;
            case 1:
                AISummaryExportActivity.shareViaSystem(this.activity, view);
                return;
            case 2:
                AISummaryExportActivity.confirmExit(this.activity, view);
                return;
            case 3:
                AISummaryExportActivity.cancelExportAndExit(this.activity, view);
                return;
            default:
                AISummaryExportActivity.openAISummaryActivity(this.activity, view);
                return;
        }
    }
}

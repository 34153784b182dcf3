/*
 * Forwards a view click to one of four static AISummaryActivity handlers. The id fixed at
 * construction picks the handler, so one listener class can serve several views.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class AISummaryClickListener implements View.OnClickListener {
    // Selects which AISummaryActivity click handler runs.
    public final int id;
    public final AISummaryActivity activity;

    public AISummaryClickListener(AISummaryActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 2 each map to their own handler. Every other id, negatives included, falls
        // through to onOptionClick.
        switch (this.id) {
            case 0:
                AISummaryActivity.onViewClick(this.activity, view);
                return;
            case 1:
                AISummaryActivity.onActionClick(this.activity, view);
                return;
            case 2:
                AISummaryActivity.onButtonClick(this.activity, view);
                return;
            default:
                AISummaryActivity.onOptionClick(this.activity, view);
                return;
        }
    }
}

/*
 * Forwards a click to one TableActivity handler, chosen by the action code given at construction.
 */
package com.lanreto.ralvovel.view.table;

import android.view.View;

public final class TableActionClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // 0 goes back, 1 cancels the filter card, 2 toggles it, and every other code, including
        // the 3 used for the overlay, hides it.
        switch (this.action) {
            case 0:
                this.activity.onBackClick(v);
                break;
            case 1:
                this.activity.onCancelClick(v);
                break;
            case 2:
                this.activity.onFilterButtonClick(v);
                break;
            default:
                this.activity.onOverlayClick(v);
                break;
        }
    }

    public TableActionClickListener(TableActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }


    private final int action;
    private final TableActivity activity;
}

/*
 * Single click listener for StatisticsActivity, whose behaviour is picked by the action code given
 * at construction: 0, 1 and 2 forward to the close, error-tap reload and reload handlers, and any
 * other value opens feedback.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class StatisticsClickListener implements View.OnClickListener {
    public final int action;
    public final StatisticsActivity activity;

    public StatisticsClickListener(StatisticsActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns at once, so exactly one handler runs per click.
        switch (this.action) {
            case 0:
                StatisticsActivity.closeFromClick(this.activity, view);
                return;
            case 1:
                StatisticsActivity.reloadOnErrorTap(this.activity, view);
                return;
            case 2:
                StatisticsActivity.reloadFromClick(this.activity, view);
                return;
            default:
                StatisticsActivity.openFeedback(this.activity, view);
                return;
        }
    }
}

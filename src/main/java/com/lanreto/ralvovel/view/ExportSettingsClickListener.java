/*
 * Routes a view click to one of seven static ExportSettingsActivity handlers, chosen by an index
 * fixed at construction, so one listener class can serve several views on that screen.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class ExportSettingsClickListener implements View.OnClickListener {
    public final ExportSettingsActivity activity;
    public final int caseIndex;

    public ExportSettingsClickListener(ExportSettingsActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (caseIndex) {
            case 0: ExportSettingsActivity.onViewClicked0(activity, v); break;
            case 1: ExportSettingsActivity.onViewClicked1(activity, v); break;
            case 2: ExportSettingsActivity.onViewClicked2(activity, v); break;
            case 3: ExportSettingsActivity.onViewClicked3(activity, v); break;
            case 4: ExportSettingsActivity.onViewClicked4(activity, v); break;
            case 5: ExportSettingsActivity.onViewClicked5(activity, v); break;
            // Index 6 and every value outside 0 to 5, negatives included, land here, so a bad
            // index never throws.
            default: ExportSettingsActivity.onViewClicked6(activity, v); break;
        }
    }
}

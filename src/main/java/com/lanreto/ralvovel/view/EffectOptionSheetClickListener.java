/*
 * Forwards a view click to one of two static handlers on EffectOptionBottomSheet, chosen by an
 * index fixed at construction, and passes along the sheet and the clicked view.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class EffectOptionSheetClickListener implements View.OnClickListener {
    public final EffectOptionBottomSheet sheet;
    public final int caseIndex;

    /**
     * caseIndex is stored without range checks, since onClick maps every value to a handler.
     */
    public EffectOptionSheetClickListener(EffectOptionBottomSheet sheet, int caseIndex) {
        this.caseIndex = caseIndex;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View v) {
        // Only index 0 confirms. Every other value, not just 1, cancels.
        switch (caseIndex) {
            case 0: EffectOptionBottomSheet.confirmEffectClick(sheet, v); break;
            default: EffectOptionBottomSheet.cancelEffectClick(sheet, v); break;
        }
    }
}

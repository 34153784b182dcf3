/*
 * Click listener bound to a HighlightExportActivity that forwards the clicked view to one static
 * handler chosen by the selector.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class HighlightExportClickListener implements View.OnClickListener {
    public final int selector;
    public final HighlightExportActivity activity;

    public HighlightExportClickListener(HighlightExportActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int selector = this.selector;
        HighlightExportActivity activity = this.activity;
        // Selectors 1, 2 and 3 call k, j and g and then return. Case 0 is empty and drops out of
        // the switch to the call to i below. Every other value, negative ones included, goes to
        // default and h.
        switch (selector) {
            default: {
                HighlightExportActivity.h(activity, view);
                return;
            }
            case 3: {
                HighlightExportActivity.g(activity, view);
                return;
            }
            case 2: {
                HighlightExportActivity.j(activity, view);
                return;
            }
            case 1: {
                HighlightExportActivity.k(activity, view);
                return;
            }
            case 0: 
        }
        HighlightExportActivity.i(activity, view);
    }
}

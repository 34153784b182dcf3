/*
 * Click listener bound to a HighlightPreviewActivity that forwards the clicked view to one static
 * handler picked by a selector fixed at construction.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class HighlightPreviewClickListener implements View.OnClickListener {
    public final int selector;
    public final HighlightPreviewActivity activity;

    public HighlightPreviewClickListener(HighlightPreviewActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int selector = this.selector;
        HighlightPreviewActivity activity = this.activity;
        // Selectors 1 to 4 call i, g, p and o and then return. Case 0 is empty and falls out of
        // the switch to the call to h below. Any other value, negative ones included, reaches j
        // through default.
        switch (selector) {
            default: {
                HighlightPreviewActivity.j(activity, view);
                return;
            }
            case 4: {
                HighlightPreviewActivity.o(activity, view);
                return;
            }
            case 3: {
                HighlightPreviewActivity.p(activity, view);
                return;
            }
            case 2: {
                HighlightPreviewActivity.g(activity, view);
                return;
            }
            case 1: {
                HighlightPreviewActivity.i(activity, view);
                return;
            }
            case 0: 
        }
        HighlightPreviewActivity.h(activity, view);
    }
}

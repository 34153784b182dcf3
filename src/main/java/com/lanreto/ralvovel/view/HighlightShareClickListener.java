/*
 * Click listener bound to a HighlightShareActivity that forwards each click to one static handler
 * chosen by the selector.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class HighlightShareClickListener implements View.OnClickListener {
    public final int selector;
    public final HighlightShareActivity activity;

    public HighlightShareClickListener(HighlightShareActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int selector = this.selector;
        HighlightShareActivity activity = this.activity;
        // Selectors 0, 1 and 2 call k, g and h and return. Every other value skips the switch and
        // reaches j below.
        switch (selector) {
            case 0: {
                HighlightShareActivity.k(activity, view);
                return;
            }
            case 1: {
                HighlightShareActivity.g(activity, view);
                return;
            }
            case 2: {
                HighlightShareActivity.h(activity, view);
                return;
            }
        }
        HighlightShareActivity.j(activity, view);
    }
}

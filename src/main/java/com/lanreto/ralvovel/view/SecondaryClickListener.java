/*
 * Click listener holding a SharedActivityHolder that passes it, with the clicked view, to a static
 * handler. Selectors 0 to 2 go to VideoDetailActivity (v, u, l), 3 goes to VideoPlayActivity.r,
 * and any other value goes to VideoPlayActivity.z.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import holder.SharedActivityHolder;

public final class SecondaryClickListener implements View.OnClickListener {
    public final int selector;
    public final SharedActivityHolder owner;

    public SecondaryClickListener(SharedActivityHolder activityHolder, int selector) {
        this.selector = selector;
        this.owner = activityHolder;
    }

    @Override
    public final void onClick(View view) {
        int selector = this.selector;
        SharedActivityHolder activity = this.owner;
        switch (selector) {
            case 0: {
                VideoDetailActivity.v(activity, view);
                return;
            }
            case 1: {
                VideoDetailActivity.u(activity, view);
                return;
            }
            case 2: {
                VideoDetailActivity.l(activity, view);
                return;
            }
            case 3: {
                VideoPlayActivity.r(activity, view);
                return;
            }
            // Negative selectors and selectors above 3 all land here.
            default: {
                VideoPlayActivity.z(activity, view);
            }
        }
    }
}

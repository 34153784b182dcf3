/*
 * Click listener that passes a VideoDetailActivity, a SharedActivityHolder and the clicked view to
 * a static handler picked by the selector. Selector 0 goes to w, 1 to O, 2 to c0, 3 to L, and any
 * other value to i.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import holder.SharedActivityHolder;

public final class VideoDetailInnerClickListener implements View.OnClickListener {
    public final int selector;
    public final VideoDetailActivity activity;
    public final SharedActivityHolder owner;

    public VideoDetailInnerClickListener(VideoDetailActivity activity, SharedActivityHolder owner, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Every case ends with break, so exactly one handler runs for each click.
        switch (this.selector) {
            case 0: {
                VideoDetailActivity.w(this.activity, this.owner, view);
                break;
            }
            case 1: {
                VideoDetailActivity.O(this.activity, this.owner, view);
                break;
            }
            case 2: {
                VideoDetailActivity.c0(this.activity, this.owner, view);
                break;
            }
            case 3: {
                VideoDetailActivity.L(this.activity, this.owner, view);
                break;
            }
            default: {
                VideoDetailActivity.i(this.activity, this.owner, view);
                break;
            }
        }
    }
}

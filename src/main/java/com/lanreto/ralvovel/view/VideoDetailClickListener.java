/*
 * Click listener that sends clicks on a VideoDetailActivity screen to one of eight static
 * handlers, chosen by a selector fixed at construction.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class VideoDetailClickListener implements View.OnClickListener {
    public final int selector;
    public final VideoDetailActivity activity;

    public VideoDetailClickListener(VideoDetailActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int selector = this.selector;
        VideoDetailActivity activity = this.activity;
        // Selectors 0 to 6 map in order to x, y, t, G, s, W and Y. Every other value, including
        // negatives, reaches C through default. Each case returns, so exactly one handler runs per
        // click.
        switch (selector) {
            case 0: {
                VideoDetailActivity.x(activity, view);
                return;
            }
            case 1: {
                VideoDetailActivity.y(activity, view);
                return;
            }
            case 2: {
                VideoDetailActivity.t(activity, view);
                return;
            }
            case 3: {
                VideoDetailActivity.G(activity, view);
                return;
            }
            case 4: {
                VideoDetailActivity.s(activity, view);
                return;
            }
            case 5: {
                VideoDetailActivity.W(activity, view);
                return;
            }
            case 6: {
                VideoDetailActivity.Y(activity, view);
                return;
            }
            default: {
                VideoDetailActivity.C(activity, view);
            }
        }
    }
}

/*
 * Routes clicks on the video play panel to one of three DragHandler methods, passing the handler
 * and the view. Index 0 calls onStartDragFirstClick, 1 calls onTapClick, and any other value calls
 * onStartDragSecondClick.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class VideoPlayPanelClickListener implements View.OnClickListener {
    // selects which drag handler the click is dispatched to
    public final int switching_field;
    public final VideoPlayActivity.DragHandler handler;

    public VideoPlayPanelClickListener(VideoPlayActivity.DragHandler handler, int i) {
        this.switching_field = i;
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        switch (this.switching_field) {
            case 0:
                VideoPlayActivity.DragHandler.onStartDragFirstClick(this.handler, view);
                return;
            case 1:
                VideoPlayActivity.DragHandler.onTapClick(this.handler, view);
                return;
            default:
                VideoPlayActivity.DragHandler.onStartDragSecondClick(this.handler, view);
                return;
        }
    }
}

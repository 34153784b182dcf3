/*
 * Ties a click to a specific VideoResp so the handler knows which video was tapped. The id chooses
 * among three static AISummaryActivity handlers, each receiving the activity, that video and the
 * clicked view.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import com.lanreto.ralvovel.api.resp.VideoResp;

public final class AISummaryVideoClickListener implements View.OnClickListener {
    // Selects which video click handler runs.
    public final int id;
    public final AISummaryActivity activity;
    public final VideoResp video;

    public AISummaryVideoClickListener(AISummaryActivity activity, VideoResp video, int id) {
        this.id = id;
        this.activity = activity;
        this.video = video;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 and 1 are explicit; all other ids go to onVideoOptionClick.
        switch (this.id) {
            case 0:
                AISummaryActivity.onVideoClick(this.activity, this.video, view);
                return;
            case 1:
                AISummaryActivity.onVideoActionClick(this.activity, this.video, view);
                return;
            default:
                AISummaryActivity.onVideoOptionClick(this.activity, this.video, view);
                return;
        }
    }
}

/*
 * Ties one record row's VideoResp to a click. Kind 0 calls onItemClick and every other kind calls
 * onPlayPauseClick. Both receive the response captured when the listener was built, not whatever
 * the holder shows later.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import com.lanreto.ralvovel.api.resp.VideoResp;

public final class RecordClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordAdapter.RecordViewHolder holder;
    public final VideoResp resp;

    public RecordClickListener(RecordAdapter.RecordViewHolder recordViewHolder, VideoResp videoResp, int i) {
        this.kind = i;
        this.holder = recordViewHolder;
        this.resp = videoResp;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.holder.onItemClick(this.resp, view);
                return;
            default:
                this.holder.onPlayPauseClick(this.resp, view);
                return;
        }
    }
}

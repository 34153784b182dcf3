/*
 * Click listener bound to one view holder and one VideoResp. Kind 0 forwards the click to
 * holder.onItemClick and every other kind to holder.onPlayPauseClick, each receiving the item and
 * the clicked view.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import com.lanreto.ralvovel.api.resp.VideoResp;

public final class HolderClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordAdapter.YearSummaryViewHolder holder;
    public final VideoResp resp;


    public HolderClickListener(RecordAdapter.YearSummaryViewHolder holder,
                               VideoResp resp, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.resp = resp;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                holder.onItemClick(resp, v);
                return;
            default:
                holder.onPlayPauseClick(resp, v);
        }
    }
}

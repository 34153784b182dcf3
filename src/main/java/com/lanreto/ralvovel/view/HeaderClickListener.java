/*
 * Routes clicks in the record list header to its RecordAdapter.HeaderViewHolder. Kind 0 goes to
 * the avatar handler, kind 1 to refresh, and any other value to openMemberSubscribe.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class HeaderClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordAdapter.HeaderViewHolder holder;

    public HeaderClickListener(RecordAdapter.HeaderViewHolder headerViewHolder, int i) {
        this.kind = i;
        this.holder = headerViewHolder;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        RecordAdapter.HeaderViewHolder headerViewHolder = this.holder;
        // No kind is rejected: negative and large values both open member subscribe, as kind 2
        // does.
        switch (i) {
            case 0:
                headerViewHolder.onAvatarClick(view);
                return;
            case 1:
                headerViewHolder.onRefreshClick(view);
                return;
            default:
                headerViewHolder.openMemberSubscribe(view);
                return;
        }
    }
}

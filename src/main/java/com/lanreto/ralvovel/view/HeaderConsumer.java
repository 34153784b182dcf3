/*
 * Delivers loaded results to a RecordAdapter.HeaderViewHolder as a Consumer. Kind 0 expects a
 * MemberResp and any other kind a UserProfileResp.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.UserProfileResp;

import java.util.function.Consumer;

public final class HeaderConsumer implements Consumer {
    public final int kind;
    public final RecordAdapter.HeaderViewHolder holder;

    public HeaderConsumer(RecordAdapter.HeaderViewHolder headerViewHolder, int i) {
        this.kind = i;
        this.holder = headerViewHolder;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        RecordAdapter.HeaderViewHolder headerViewHolder = this.holder;
        switch (i) {
            // The cast happens in accept, so a response of the wrong type for the kind throws
            // ClassCastException there.
            case 0:
                headerViewHolder.onMemberLoaded((MemberResp) obj);
                return;
            default:
                headerViewHolder.onUserProfileLoaded((UserProfileResp) obj);
                return;
        }
    }
}

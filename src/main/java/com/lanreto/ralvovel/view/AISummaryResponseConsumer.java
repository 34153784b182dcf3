/*
 * Receives a response object and passes it, with a boolean captured at construction, to an
 * AISummaryActivity loader method. Id 0 treats the value as a VideoResp and any other id as a
 * MemberResp.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.VideoResp;

import java.util.function.Consumer;

public final class AISummaryResponseConsumer implements Consumer {
    // Selects which response handler runs.
    public final int id;
    public final AISummaryActivity activity;
    public final boolean flag;

    public AISummaryResponseConsumer(AISummaryActivity activity, boolean flag, int id) {
        this.id = id;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.id) {
            case 0:
                // The cast follows the id, so delivering the other response type here throws
                // ClassCastException.
                VideoResp videoResp = (VideoResp) obj;
                AISummaryActivity.onVideoLoaded(this.activity, this.flag, videoResp);
                return;
            default:
                MemberResp memberResp = (MemberResp) obj;
                AISummaryActivity.onMemberLoaded(this.activity, this.flag, memberResp);
                return;
        }
    }
}

/*
 * Delivers a value to MemberSubscribeActivity. Id 0 expects a MemberResp for handleMemberResult;
 * any other id expects a String for applyMemberInfo.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.MemberResp;

import java.util.function.Consumer;

public final class MemberSubscribeConsumer implements Consumer {
    // Selects which MemberSubscribeActivity handler receives the value.
    public final int id;
    public final MemberSubscribeActivity activity;

    public MemberSubscribeConsumer(MemberSubscribeActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        // The id and activity are copied into locals before the switch. Both fields are final, so
        // this does not change which handler runs.
        int i = this.id;
        MemberSubscribeActivity memberSubscribeActivity = this.activity;
        switch (i) {
            case 0:
                MemberSubscribeActivity.handleMemberResult(memberSubscribeActivity, (MemberResp) obj);
                return;
            default:
                MemberSubscribeActivity.applyMemberInfo(memberSubscribeActivity, (String) obj);
                return;
        }
    }
}

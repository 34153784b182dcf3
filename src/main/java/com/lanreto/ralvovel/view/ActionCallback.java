/*
 * Lets one Consumer class deliver a value to one of eleven handlers across several screens, chosen
 * by the index given at construction. The target is kept as a plain Object and cast in accept to
 * the type its branch needs. Index and target must be paired correctly, for example index 4 with
 * an AISummarySettingActivity, or a ClassCastException is thrown when the value arrives.
 */
package com.lanreto.ralvovel.view;

import android.content.Context;

import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.VideoResp;

import java.util.function.Consumer;

public final class ActionCallback implements Consumer {
    // selects which target and handler receive the value
    public final int switching_field;
    /**
     * Declared as Object because the branches need different types: case 6 needs only a Context,
     * while case 0 needs a ProfileTask.
     */
    public final Object target;

    public ActionCallback(Object obj, int i) {
        this.switching_field = i;
        this.target = obj;
    }

    @Override
    public final void accept(Object obj) {
        // Cases 0, 8 and 9 cast the value to Void, which has no instances, so only null may be
        // passed to them. Index 10, any higher index and any negative index land on the rally
        // value handler, which expects an Integer.
        switch (this.switching_field) {
            case 0:
                PersonalProfileActivity.ProfileTask.onRunComplete((PersonalProfileActivity.ProfileTask) this.target, (Void) obj);
                return;
            case 1:
                VideoDetailActivity.MemberTask.onMemberLoaded((VideoDetailActivity.MemberTask) this.target, (MemberResp) obj);
                return;
            case 2:
                VideoDetailActivity.MessageTask.onMessage((VideoDetailActivity.MessageTask) this.target, (String) obj);
                return;
            case 3:
                AISummaryActivity.onVideoLoaded((AISummaryActivity) this.target, (VideoResp) obj);
                return;
            case 4:
                AISummarySettingActivity.onVideoFetched((AISummarySettingActivity) this.target, (VideoResp) obj);
                return;
            case 5:
                AboutActivity.onMessageFetched((AboutActivity) this.target, (String) obj);
                return;
            case 6:
                AboutActivity.visitMessage((Context) this.target, (Boolean) obj);
                return;
            case 7:
                Camera2VideoActivity.onRecordingStarted((Camera2VideoActivity) this.target, (String) obj);
                return;
            case 8:
                PersonalProfileActivity.onRequestComplete((PersonalProfileActivity) this.target, (Void) obj);
                return;
            case 9:
                VerifyCodeActivity.onRequestComplete((VerifyCodeActivity) this.target, (Void) obj);
                return;
            default:
                VideoChangeRallyActivity.onValueSelected((VideoChangeRallyActivity) this.target, (Integer) obj);
                return;
        }
    }
}

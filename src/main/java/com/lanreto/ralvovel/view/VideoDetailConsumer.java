/*
 * Consumer bound to a VideoDetailActivity that passes each accepted value to a static helper
 * chosen by the selector. It casts the value wherever that helper takes a concrete type.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.traker.VideoAnalysisProgress;

import java.util.function.Consumer;

public final class VideoDetailConsumer implements Consumer {
    public final int selector;
    public final VideoDetailActivity activity;

    public VideoDetailConsumer(VideoDetailActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
        int selector = this.selector;
        VideoDetailActivity activity = this.activity;
        // Case 0 is empty and drops to the MemberResp call after the switch. Selectors 1 and 5
        // pass the raw object to P and z, 2 and 4 cast it to String for B and J, and 3 casts it to
        // VideoAnalysisProgress for R. Any other selector reaches S, and a value of the wrong type
        // in a casting case throws ClassCastException.
        switch (selector) {
            default: {
                VideoDetailActivity.S(activity, object);
                return;
            }
            case 5: {
                VideoDetailActivity.z(activity, object);
                return;
            }
            case 4: {
                VideoDetailActivity.J(activity, (String) object);
                return;
            }
            case 3: {
                VideoDetailActivity.R(activity, (VideoAnalysisProgress) object);
                return;
            }
            case 2: {
                VideoDetailActivity.B(activity, (String) object);
                return;
            }
            case 1: {
                VideoDetailActivity.P(activity, object);
                return;
            }
            case 0: 
        }
        VideoDetailActivity.m(activity, (MemberResp) object);
    }
}

/*
 * Consumes values for VideoPlayActivity, with the id deciding both the expected type and the
 * handler. Id 0 takes a Boolean mark status, ids 1 and the default take an Integer segment index,
 * and id 2 takes a String for remote video readiness.
 */
package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

public final class VideoPlayValueConsumer implements Consumer {
    // Selects which VideoPlayActivity handler receives the value.
    public final int id;
    public final VideoPlayActivity activity;

    public VideoPlayValueConsumer(VideoPlayActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.id) {
            case 0:
                // A null value throws NullPointerException on unboxing here. Id 1 and the default
                // pass the Integer boxed, so null reaches those handlers.
                boolean booleanValue = (Boolean) obj;
                VideoPlayActivity.dispatchChangeMarkStatus(this.activity, booleanValue);
                return;
            case 1:
                VideoPlayActivity.dispatchPlaySegmentFromIndex(this.activity, (Integer) obj);
                return;
            case 2:
                VideoPlayActivity.dispatchRemoteVideoReady(this.activity, (String) obj);
                return;
            default:
                VideoPlayActivity.dispatchPlaySegmentBoxed(this.activity, (Integer) obj);
                return;
        }
    }
}

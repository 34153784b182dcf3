/*
 * Creates an object for a given int through one of two static factories: index 0 uses
 * PlayControlHandler.createForIndex and any other index uses FinishTask.createForIndex. Only the
 * index is held, so one instance can be reused.
 */
package com.lanreto.ralvovel.view;

import java.util.function.IntFunction;

public final class VideoPlayIntFunction implements IntFunction {
    // selects which handler produces the value
    public final int switching_field;

    public VideoPlayIntFunction(int i) {
        this.switching_field = i;
    }

    @Override
    public final Object apply(int i) {
        switch (this.switching_field) {
            case 0:
                return VideoPlayActivity.PlayControlHandler.createForIndex(i);
            default:
                return VideoPlayActivity.FinishTask.createForIndex(i);
        }
    }
}

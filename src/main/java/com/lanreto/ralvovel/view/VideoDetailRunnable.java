/*
 * When run, calls one of four static VideoDetailActivity tasks chosen by an index fixed at
 * construction; indices other than 0, 1 or 2 all run runTask3.
 */
package com.lanreto.ralvovel.view;

public final class VideoDetailRunnable implements Runnable {
    public final VideoDetailActivity activity;
    public final int caseIndex;

    public VideoDetailRunnable(VideoDetailActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: VideoDetailActivity.runTask0(activity); break;
            case 1: VideoDetailActivity.runTask1(activity); break;
            case 2: VideoDetailActivity.runTask2(activity); break;
            default: VideoDetailActivity.runTask3(activity); break;
        }
    }
}

/*
 * Runs a VideoPlayActivity action when executed, each through a static dispatch method taking the
 * activity. Id 0 clears the round selection; any other id updates the seek bar loop.
 */
package com.lanreto.ralvovel.view;

public final class VideoPlayActionRunnable implements Runnable {
    // Selects which VideoPlayActivity action runs.
    public final int id;
    public final VideoPlayActivity activity;

    public VideoPlayActionRunnable(VideoPlayActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                VideoPlayActivity.dispatchClearRoundSelection(this.activity);
                return;
            default:
                VideoPlayActivity.dispatchUpdateSeekBarLoop(this.activity);
                return;
        }
    }
}

/*
 * Carries a progress value and two strings to VideoPlayActivity when run. Id 0 calls
 * dispatchUpdateProgress and any other id calls dispatchProgressOnUiThread, both with the same
 * arguments.
 */
package com.lanreto.ralvovel.view;

public final class VideoPlayTaskRunnable implements Runnable {
    // Selects which progress handler runs.
    public final int id;
    public final VideoPlayActivity activity;
    /**
     * Fixed at construction, so each runnable reports the progress value it was created with.
     */
    public final int progress;
    public final String first;
    public final String second;

    public VideoPlayTaskRunnable(VideoPlayActivity activity, int progress, String first, String second, int id) {
        this.id = id;
        this.activity = activity;
        this.progress = progress;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                VideoPlayActivity.dispatchUpdateProgress(this.activity, this.progress, this.first, this.second);
                break;
            default:
                VideoPlayActivity.dispatchProgressOnUiThread(this.activity, this.progress, this.first, this.second);
                break;
        }
    }
}

/*
 * Delivers an analysis result string to VideoPlayActivity when run. Id 0 reports it as an error
 * and any other id as a success, so the caller must choose the id that matches the outcome.
 */
package com.lanreto.ralvovel.view;

public final class VideoPlayStringRunnable implements Runnable {
    // Selects which analysis callback runs.
    public final int id;
    public final VideoPlayActivity activity;
    public final String value;

    public VideoPlayStringRunnable(VideoPlayActivity activity, String value, int id) {
        this.id = id;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                VideoPlayActivity.dispatchAnalysisError(this.activity, this.value);
                return;
            default:
                VideoPlayActivity.dispatchAnalysisSuccess(this.activity, this.value);
                return;
        }
    }
}

/*
 * Runs one of three Camera2VideoActivity static calls, chosen by the action code fixed at
 * construction: 0 runs runConsumerLoop, 1 runs updateFpsText, and any other value runs
 * showAnalysisFailedToast.
 */
package com.lanreto.ralvovel.view;

public final class CameraActionRunnable implements Runnable {
    public final int action;
    public final Camera2VideoActivity activity;

    public CameraActionRunnable(Camera2VideoActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                Camera2VideoActivity.runConsumerLoop(activity);
                return;
            case 1:
                Camera2VideoActivity.updateFpsText(activity);
                return;
            default:
                Camera2VideoActivity.showAnalysisFailedToast(activity);
        }
    }
}

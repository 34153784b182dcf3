/*
 * Runnable that calls one of two static pending-task methods on AboutActivity with the stored
 * activity, chosen by the mode set at construction.
 */
package com.lanreto.ralvovel.view;

public final class AboutTask implements Runnable {
    public final AboutActivity activity;
    public final int mode;

    public AboutTask(AboutActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only mode 0 runs the first task, and every other value runs the second.
        switch (mode) {
            case 0:
                AboutActivity.runFirstPendingTask(activity);
                break;
            default:
                AboutActivity.runSecondPendingTask(activity);
                break;
        }
    }
}

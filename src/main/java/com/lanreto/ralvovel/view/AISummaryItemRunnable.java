/*
 * Wraps one of two static AISummarySettingActivity callbacks as a Runnable that is bound to an
 * activity and a summary item, and the kind value picks which callback runs.
 */
package com.lanreto.ralvovel.view;

public final class AISummaryItemRunnable implements Runnable {
    public final int kind;
    public final AISummarySettingActivity activity;
    public final AISummarySettingActivity.VideoSummaryItem item;

    public AISummaryItemRunnable(AISummarySettingActivity activity, AISummarySettingActivity.VideoSummaryItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Kind 0 runs the item task. Every other value, not just 1, falls through to the
        // follow-up.
        switch (this.kind) {
            case 0:
                AISummarySettingActivity.runSummaryItemTask(this.activity, this.item);
                return;
            default:
                AISummarySettingActivity.runSummaryItemFollowUp(this.activity, this.item);
                return;
        }
    }
}

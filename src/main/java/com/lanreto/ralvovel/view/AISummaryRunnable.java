/*
 * Packages one AISummarySettingActivity call as a Runnable, together with a summary item and its
 * text, so the call can be posted and run later. When run is invoked, kind picks which static
 * helper of the activity gets the captured values.
 */
package com.lanreto.ralvovel.view;

public final class AISummaryRunnable implements Runnable {
    public final int kind;
    public final AISummarySettingActivity activity;
    public final AISummarySettingActivity.VideoSummaryItem item;
    public final String text;

    public AISummaryRunnable(AISummarySettingActivity settingActivity, AISummarySettingActivity.VideoSummaryItem videoSummaryItem, String str, int i) {
        this.kind = i;
        this.activity = settingActivity;
        this.item = videoSummaryItem;
        this.text = str;
    }

    @Override
    public final void run() {
        int i = this.kind;
        AISummarySettingActivity settingActivity = this.activity;
        // Kind 0 applies the text, kind 1 updates it, and every other value shows it, so no kind
        // is rejected.
        switch (i) {
            case 0:
                AISummarySettingActivity.applySummaryText(settingActivity, this.item, this.text);
                return;
            case 1:
                AISummarySettingActivity.updateSummaryText(settingActivity, this.item, this.text);
                return;
            default:
                AISummarySettingActivity.showSummaryText(settingActivity, this.item, this.text);
                return;
        }
    }
}

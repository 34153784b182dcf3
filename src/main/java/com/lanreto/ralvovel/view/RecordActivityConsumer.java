/*
 * Turns a Consumer event into one of two RecordActivity actions. The consumed value is ignored, so
 * any object, including null, triggers the action. Index 0 calls pickVideoFromFile and any other
 * index calls navigateToAiSummaryActivity.
 */
package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

public final class RecordActivityConsumer implements Consumer {
    // selects which activity handler receives the value
    public final int switching_field;
    public final RecordActivity activity;

    public RecordActivityConsumer(RecordActivity recordActivity, int i) {
        this.switching_field = i;
        this.activity = recordActivity;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.switching_field) {
            case 0:
                this.activity.pickVideoFromFile();
                return;
            default:
                this.activity.navigateToAiSummaryActivity();
                return;
        }
    }
}

/*
 * Runnable that reports the outcome of video processing to a RecordActivity, carrying a single
 * text value that is either the result or the error message.
 */
package com.lanreto.ralvovel.view;

public final class RecordActivityRunnable implements Runnable {
    public final int kind;
    public final RecordActivity activity;
    public final String text;

    public RecordActivityRunnable(RecordActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 means success. Any other kind treats the text as an error message.
        switch (this.kind) {
            case 0:
                this.activity.onVideoProcessed(this.text);
                return;
            default:
                this.activity.onVideoProcessError(this.text);
                return;
        }
    }
}

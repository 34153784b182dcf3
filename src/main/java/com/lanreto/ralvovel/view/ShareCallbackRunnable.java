/*
 * Delivers a share request failure to one of three share callbacks, with the text and flag
 * captured at construction. Index 0 targets the AI summary export callback, 1 the highlight export
 * callback, and any other value the highlight share callback. The Callback passed in must be of
 * the matching class, or the cast in run fails.
 */
package com.lanreto.ralvovel.view;

import retrofit2.Callback;

public final class ShareCallbackRunnable implements Runnable {
    // selects which share callback handles the failure
    public final int switching_field;
    public final Callback callback;
    public final boolean flag;
    public final String text;

    /**
     * The text is taken before the flag, the same order in which the handlers receive them.
     */
    public ShareCallbackRunnable(Callback callback, String str, boolean z, int i) {
        this.switching_field = i;
        this.callback = callback;
        this.text = str;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0:
                AISummaryExportActivity.ShareCallback.handleFailure((AISummaryExportActivity.ShareCallback) this.callback, this.text, this.flag);
                return;
            case 1:
                HighlightExportActivity.ShareCallback.handleFailure((HighlightExportActivity.ShareCallback) this.callback, this.text, this.flag);
                return;
            default:
                HighlightShareActivity.ShareCallback.handleFailure((HighlightShareActivity.ShareCallback) this.callback, this.text, this.flag);
                return;
        }
    }
}

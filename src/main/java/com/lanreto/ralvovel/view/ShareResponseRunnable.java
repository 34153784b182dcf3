/*
 * Delivers a share response, or the end of a remove action, as a Runnable. The two constructors
 * fill the same four slots differently. The callback form stores a String and a ShareResp in first
 * and second for indexes 0 to 2, while the activity form stores two summary items and fixes the
 * index at 3. run casts target, first and second back according to the index, so each slot's real
 * type depends on which constructor built the object.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.ShareResp;

import retrofit2.Callback;

public final class ShareResponseRunnable implements Runnable {
    // selects which target handles the response
    public final int switching_field;
    public final boolean flag;
    public final Object target;
    public final Object first;
    public final Object second;

    public ShareResponseRunnable(AISummarySettingActivity aISummarySettingActivity, boolean z, AISummarySettingActivity.VideoSummaryItem videoSummaryItem, AISummarySettingActivity.VideoSummaryItem videoSummaryItem2) {
        // this form always dispatches to the settings activity's remove handler
        this.switching_field = 3;
        this.target = aISummarySettingActivity;
        this.flag = z;
        // The two items keep their constructor order and reach finishRemoveClick as first, then
        // second, after the flag.
        this.first = videoSummaryItem;
        this.second = videoSummaryItem2;
    }

    /**
     * Only 0, 1 and 2 suit this form; 3 or any other value reaches the default branch, which casts
     * target to AISummarySettingActivity and fails for a Callback.
     */
    public ShareResponseRunnable(Callback callback, String str, ShareResp shareResp, boolean z, int i) {
        this.switching_field = i;
        this.target = callback;
        this.first = str;
        this.second = shareResp;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0:
                AISummaryExportActivity.ShareCallback.handleResponse((AISummaryExportActivity.ShareCallback) this.target, (String) this.first, (ShareResp) this.second, this.flag);
                return;
            case 1:
                HighlightExportActivity.ShareCallback.handleResponse((HighlightExportActivity.ShareCallback) this.target, (String) this.first, (ShareResp) this.second, this.flag);
                return;
            case 2:
                HighlightShareActivity.ShareCallback.handleResponse((HighlightShareActivity.ShareCallback) this.target, (String) this.first, (ShareResp) this.second, this.flag);
                return;
            default:
                AISummarySettingActivity.finishRemoveClick((AISummarySettingActivity) this.target, this.flag, (AISummarySettingActivity.VideoSummaryItem) this.first, (AISummarySettingActivity.VideoSummaryItem) this.second);
                return;
        }
    }
}

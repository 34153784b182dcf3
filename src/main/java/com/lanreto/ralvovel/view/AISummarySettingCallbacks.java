/*
 * Adapts the audio-processing helper's progress, success, exists and error callbacks, and a dialog
 * button callback, to methods on the AI summary settings activity. Each call is tagged with the
 * item this instance was built for, so one instance can fill every callback slot for that item and
 * every event reaches the activity with the same item.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class AISummarySettingCallbacks implements AudioProcessingHelper.ProgressCallback, AudioProcessingHelper.SuccessCallback, AudioProcessingHelper.ExistsCallback, AudioProcessingHelper.ErrorCallback, SafeDialogFragment.OnDialogButtonClickListener {
    public final AISummarySettingActivity activity;
    /**
     * Fixed at construction, so each item being processed needs its own instance; sharing one
     * across items would report every event against the first item.
     */
    public final AISummarySettingActivity.VideoSummaryItem item;

    public AISummarySettingCallbacks(AISummarySettingActivity activity, AISummarySettingActivity.VideoSummaryItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void exists(String existsId) {
        // The id reported here goes to onVideoUriUpdated, a separate path from onSuccess, which
        // goes to onRallyProcessed.
        this.activity.onVideoUriUpdated(this.item, existsId);
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton dialogButton) {
        this.activity.onReauthConfirmed(this.item, dialogButton);
    }

    @Override
    public void onError(String message) {
        this.activity.onVideoFailed(this.item, message);
    }

    @Override
    public void onProgressUpdate(int progress, String stage, String message) {
        this.activity.onStepProgress(this.item, progress, stage, message);
    }

    @Override
    public void onSuccess(String videoId, AudioRallyResult rallyResult) {
        this.activity.onRallyProcessed(this.item, videoId, rallyResult);
    }
}

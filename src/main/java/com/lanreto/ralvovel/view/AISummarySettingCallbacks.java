package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

/**
 * Ties audio-processing and dialog callbacks to one summary item, so each handler knows which item
 * a result belongs to. The item is final, so each item needs its own instance.
 */
public final class AISummarySettingCallbacks implements AudioProcessingHelper.ProgressCallback, AudioProcessingHelper.SuccessCallback, AudioProcessingHelper.ExistsCallback, AudioProcessingHelper.ErrorCallback, SafeDialogFragment.OnDialogButtonClickListener {
    public final AISummarySettingActivity activity;
    public final AISummarySettingActivity.VideoSummaryItem item;

    public AISummarySettingCallbacks(AISummarySettingActivity aISummarySettingActivity, AISummarySettingActivity.VideoSummaryItem videoSummaryItem) {
        this.activity = aISummarySettingActivity;
        this.item = videoSummaryItem;
    }

    /**
     * Forwards the string as given. The handler decides what an existing result means for this
     * item.
     */
    @Override
    public void exists(String str) {
        this.activity.onVideoUriUpdated(this.item, str);
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton dialogButton) {
        this.activity.onReauthConfirmed(this.item, dialogButton);
    }

    @Override
    public void onError(String str) {
        this.activity.onVideoFailed(this.item, str);
    }

    @Override
    public void onProgressUpdate(int i, String str, String str2) {
        this.activity.onStepProgress(this.item, i, str, str2);
    }

    @Override
    public void onSuccess(String str, AudioRallyResult audioRallyResult) {
        this.activity.onRallyProcessed(this.item, str, audioRallyResult);
    }
}

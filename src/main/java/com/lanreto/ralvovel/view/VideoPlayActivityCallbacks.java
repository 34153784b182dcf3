/*
 * Gives VideoPlayActivity one object that serves as its dialog button listener, its
 * audio-processing progress, success and error callbacks, and its onApplyWindowInsets handler.
 * Every call is forwarded with its arguments unchanged to a static method on the activity. No item
 * is attached, so each call carries only the activity and the caller's own arguments.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class VideoPlayActivityCallbacks implements SafeDialogFragment.OnDialogButtonClickListener, M1.C_2, AudioProcessingHelper.ProgressCallback, AudioProcessingHelper.SuccessCallback, AudioProcessingHelper.ErrorCallback {
    public final VideoPlayActivity activity;

    public VideoPlayActivityCallbacks(VideoPlayActivity videoPlayActivity) {
        this.activity = videoPlayActivity;
    }

    @Override
    public M1.Q0_2 onApplyWindowInsets(View view, M1.Q0_2 windowInsets) {
        // The value returned here is exactly the one produced by onApplyInsets.
        return VideoPlayActivity.onApplyInsets(this.activity, view, windowInsets);
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton dialogButton) {
        VideoPlayActivity.onDialogButtonClick(this.activity, dialogButton);
    }

    @Override
    public void onError(String str) {
        VideoPlayActivity.onAudioError(this.activity, str);
    }

    @Override
    public void onProgressUpdate(int i, String str, String str2) {
        VideoPlayActivity.onAudioProgress(this.activity, i, str, str2);
    }

    @Override
    public void onSuccess(String str, AudioRallyResult audioRallyResult) {
        VideoPlayActivity.onAudioSuccess(this.activity, str, audioRallyResult);
    }
}

/*
 * One object that serves three callback roles for a VideoDetailActivity. Window insets are passed
 * to h and its result is returned, and a backup click calls d0. A dialog button click goes to T
 * when the selector is 0 and to g otherwise.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class VideoDetailDialogListener implements SafeDialogFragment.OnDialogButtonClickListener, BackupReminderBottomSheet.OnBackupClickListener, OnApplyWindowInsetsListener {
    public final int selector;
    public final VideoDetailActivity activity;

    public VideoDetailDialogListener(VideoDetailActivity videoDetailActivity, int selector) {
        this.selector = selector;
        this.activity = videoDetailActivity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return VideoDetailActivity.h(this.activity, view, windowInsetsCompat);
    }

    @Override
    public void onBackupClicked() {
        VideoDetailActivity.d0(this.activity);
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton dialogButton) {
        // The selector affects only button clicks; the insets and backup callbacks ignore it.
        int selector = this.selector;
        VideoDetailActivity activity = this.activity;
        switch (selector) {
            default: {
                VideoDetailActivity.g(activity, dialogButton);
                return;
            }
            // This empty case leaves the switch and reaches the call to T below.
            case 0: 
        }
        VideoDetailActivity.T(activity, dialogButton);
    }
}

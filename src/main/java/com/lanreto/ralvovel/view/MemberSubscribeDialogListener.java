package com.lanreto.ralvovel.view;

import android.view.View;

import com.lanreto.ralvovel.utils.SafeDialogFragment;

/**
 * Serves as both the dialog button listener and the insets listener for one
 * MemberSubscribeActivity, and forwards each call unchanged.
 */
public final class MemberSubscribeDialogListener implements SafeDialogFragment.OnDialogButtonClickListener, M1.C_2 {
    public final MemberSubscribeActivity activity;

    public MemberSubscribeDialogListener(MemberSubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton dialogButton) {
        MemberSubscribeActivity.onAgreeDialogButton(this.activity, dialogButton);
    }

    @Override
    public M1.Q0_2 onApplyWindowInsets(View view, M1.Q0_2 insets) {
        return MemberSubscribeActivity.applyWindowInsets(this.activity, view, insets);
    }
}

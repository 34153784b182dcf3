/*
 * One object serves MemberSubscribeActivity in two roles, receiving both dialog button clicks and
 * window insets. It forwards each to the matching static handler, with the activity as first
 * argument.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class MemberSubscribeDialogListener implements SafeDialogFragment.OnDialogButtonClickListener, OnApplyWindowInsetsListener {
    public final MemberSubscribeActivity activity;

    public MemberSubscribeDialogListener(MemberSubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton dialogButton) {
        MemberSubscribeActivity.onAgreeDialogButton(this.activity, dialogButton);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Whatever insets the activity returns go back to the framework unchanged.
        return MemberSubscribeActivity.applyWindowInsets(this.activity, view, insets);
    }
}

/*
 * Serves AboutActivity both as a SafeDialogFragment button listener and as an M1.C_2
 * implementation. Window insets ignore kind. Button clicks are routed by kind to one of the
 * activity's static dialog handlers.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class AboutActivityListener implements SafeDialogFragment.OnDialogButtonClickListener, M1.C_2 {
    public final int kind;
    public final AboutActivity activity;

    public AboutActivityListener(AboutActivity aboutActivity, int i) {
        this.kind = i;
        this.activity = aboutActivity;
    }

    @Override
    public M1.Q0_2 onApplyWindowInsets(View view, M1.Q0_2 windowInsets) {
        return AboutActivity.applyWindowInsets(this.activity, view, windowInsets);
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton dialogButton) {
        int i = this.kind;
        AboutActivity aboutActivity = this.activity;
        // Kind 1 has no case of its own. It falls to the default handler, as do negative values
        // and values above 4.
        switch (i) {
            case 0:
                AboutActivity.onFirstDialogButton(aboutActivity, dialogButton);
                return;
            case 2:
                AboutActivity.onThirdDialogButton(aboutActivity, dialogButton);
                return;
            case 3:
                AboutActivity.onFourthDialogButton(aboutActivity, dialogButton);
                return;
            case 4:
                AboutActivity.onFifthDialogButton(aboutActivity, dialogButton);
                return;
            default:
                AboutActivity.onDefaultDialogButton(aboutActivity, dialogButton);
                return;
        }
    }
}

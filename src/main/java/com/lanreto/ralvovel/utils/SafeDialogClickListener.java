/*
 * Routes a dialog button click, together with the stored DialogButton, the dialog and the clicked
 * index, to the SafeDialogFragment. Type 0 goes to onPositiveClick and any other type to
 * onNegativeClick.
 */
package com.lanreto.ralvovel.utils;

import android.content.DialogInterface;

public final class SafeDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final SafeDialogFragment fragment;
    public final SafeDialogFragment.DialogButton button;

    public SafeDialogClickListener(SafeDialogFragment safeDialogFragment, SafeDialogFragment.DialogButton dialogButton, int i) {
        this.type = i;
        this.fragment = safeDialogFragment;
        this.button = dialogButton;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int type = this.type;
        SafeDialogFragment safeDialogFragment = this.fragment;
        SafeDialogFragment.DialogButton dialogButton = this.button;
        // The branch is chosen by the constructor's type, not by the clicked index i, which is
        // passed on unchanged.
        switch (type) {
            case 0:
                safeDialogFragment.onPositiveClick(dialogButton, dialogInterface, i);
                return;
            default:
                safeDialogFragment.onNegativeClick(dialogButton, dialogInterface, i);
                return;
        }
    }
}

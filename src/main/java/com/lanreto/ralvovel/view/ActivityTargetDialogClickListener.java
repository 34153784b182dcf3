/*
 * Dialog button listener that keeps an untyped target and, by id, casts it to one of five classes.
 * It then forwards the dialog and the button index. Unlike ActivityDialogClickListener, it carries
 * no extra value.
 */
package com.lanreto.ralvovel.view;

import android.content.DialogInterface;

public final class ActivityTargetDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which target handles the dialog button.
    public final int id;
    /**
     * Must match the id: LoginActivity$2 for 0, PersonalProfileActivity for 1, RecordActivity for
     * 2, VideoDetailActivity for 3, and VideoPlayActivity otherwise. A mismatch throws
     * ClassCastException on click.
     */
    public final Object target;

    public ActivityTargetDialogClickListener(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.id) {
            case 0:
                LoginActivity$2.acceptAgreement((LoginActivity$2) this.target, dialogInterface, i);
                return;
            case 1:
                ((PersonalProfileActivity) this.target).onAvatarOptionClick(dialogInterface, i);
                return;
            case 2:
                RecordActivity.onOpenAiSettings((RecordActivity) this.target, dialogInterface, i);
                return;
            case 3:
                VideoDetailActivity.onUploadCancelled((VideoDetailActivity) this.target, dialogInterface, i);
                return;
            default:
                VideoPlayActivity.dispatchAudioEnhanceConfirm((VideoPlayActivity) this.target, dialogInterface, i);
                return;
        }
    }
}

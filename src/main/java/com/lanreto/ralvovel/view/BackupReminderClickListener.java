/*
 * Click listener for the backup reminder sheet that calls one of the sheet's two static handlers
 * with the sheet and the clicked view.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class BackupReminderClickListener implements View.OnClickListener {
    public final BackupReminderBottomSheet sheet;
    public final int mode;

    public BackupReminderClickListener(BackupReminderBottomSheet sheet, int mode) {
        this.mode = mode;
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 confirms the backup, and any other mode dismisses the sheet.
        switch (mode) {
            case 0:
                BackupReminderBottomSheet.confirmBackupClick(sheet, v);
                break;
            default:
                BackupReminderBottomSheet.dismissOnClick(sheet, v);
                break;
        }
    }
}

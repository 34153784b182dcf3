/*
 * Handles a dialog click through a StoragePermissionHelper. Type 0 calls openAppSettings and any
 * other type calls showDeniedMessage, each with the dialog and clicked index.
 */
package com.lanreto.ralvovel.utils;

import android.content.DialogInterface;

public final class StoragePermissionAction implements DialogInterface.OnClickListener {
    public final int type;
    public final StoragePermissionHelper helper;

    public StoragePermissionAction(StoragePermissionHelper storagePermissionHelper, int i) {
        this.type = i;
        this.helper = storagePermissionHelper;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int type = this.type;
        StoragePermissionHelper storagePermissionHelper = this.helper;
        // Any type other than 0, including 1, takes the denied-message path.
        switch (type) {
            case 0:
                storagePermissionHelper.openAppSettings(dialogInterface, i);
                return;
            default:
                storagePermissionHelper.showDeniedMessage(dialogInterface, i);
                return;
        }
    }
}

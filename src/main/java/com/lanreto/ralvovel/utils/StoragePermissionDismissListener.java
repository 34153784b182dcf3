/*
 * Handles a dialog click with no captured state by calling static StoragePermissionHelper
 * handlers: dismissStorageDialog for type 0 and ignoreRationaleDialog for any other type.
 */
package com.lanreto.ralvovel.utils;

import android.content.DialogInterface;

public final class StoragePermissionDismissListener implements DialogInterface.OnClickListener {
    public final int type;

    public StoragePermissionDismissListener(int i) {
        this.type = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and clicked index go straight to the static handler; the listener has nothing
        // else to supply.
        int type = this.type;
        switch (type) {
            case 0:
                StoragePermissionHelper.dismissStorageDialog(dialogInterface, i);
                return;
            default:
                StoragePermissionHelper.ignoreRationaleDialog(dialogInterface, i);
                return;
        }
    }
}

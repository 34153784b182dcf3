/*
 * Passes a stored permission collection to a StoragePermissionHelper on a dialog click. Type 0
 * requests missing permissions, and any other type requests rationale permissions.
 */
package com.lanreto.ralvovel.utils;

import android.content.DialogInterface;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class StoragePermissionClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final StoragePermissionHelper helper;
    /**
     * Held as a plain Collection, but onClick downcasts it: a type 0 listener needs a HashSet and
     * any other type a List, or the click throws ClassCastException.
     */
    public final Collection permissions;

    public StoragePermissionClickListener(StoragePermissionHelper storagePermissionHelper, Collection collection, int i) {
        this.type = i;
        this.helper = storagePermissionHelper;
        this.permissions = collection;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int type = this.type;
        StoragePermissionHelper storagePermissionHelper = this.helper;
        Collection collection = this.permissions;
        switch (type) {
            case 0:
                storagePermissionHelper.requestMissingPermissions((HashSet) collection, dialogInterface, i);
                return;
            default:
                storagePermissionHelper.requestRationalePermissions((List) collection, dialogInterface, i);
                return;
        }
    }
}

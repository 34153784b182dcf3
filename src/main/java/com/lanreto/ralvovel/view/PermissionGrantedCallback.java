/*
 * StoragePermissionHelper callback that, once permission is granted, hands its stored Consumer to
 * a static method picked by the selector. Selector 0 goes to ExportSettingsActivity.s, 1 to
 * RecordActivity.acceptTrue, 2 to VideoDetailActivity.Z, and any other value to
 * VideoDetailActivity.n.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.utils.StoragePermissionHelper;

import java.util.function.Consumer;

public final class PermissionGrantedCallback implements StoragePermissionHelper.PermissionCallback {
    public final int selector;
    public final Consumer consumer;

    public PermissionGrantedCallback(Consumer consumer, int selector) {
        this.selector = selector;
        this.consumer = consumer;
    }

    @Override
    public final void onPermissionGranted() {
        int selector = this.selector;
        Consumer consumer = this.consumer;
        // The consumer is passed on without being called here; any use of it happens in the chosen
        // method.
        switch (selector) {
            case 0: {
                ExportSettingsActivity.s(consumer);
                return;
            }
            case 1: {
                RecordActivity.acceptTrue(consumer);
                return;
            }
            case 2: {
                VideoDetailActivity.Z(consumer);
                return;
            }
            default: {
                VideoDetailActivity.n(consumer);
            }
        }
    }
}

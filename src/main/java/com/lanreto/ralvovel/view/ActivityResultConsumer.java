/*
 * Holds only an id and no target. It passes the accepted value to one of five static handlers on
 * different activity classes, so each handler receives nothing but that value.
 */
package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

public final class ActivityResultConsumer implements Consumer {
    // Selects which static result handler runs.
    public final int id;

    public ActivityResultConsumer(int id) {
        this.id = id;
    }

    @Override
    public final void accept(Object obj) {
        // Ids 0 and 2 expect a Boolean, while ids 1, 3 and the default expect a Void, which can
        // only ever be null.
        switch (this.id) {
            case 0:
                VideoDetailActivity$5$1.ignoreUploadStarted((Boolean) obj);
                break;
            case 1:
                ExportSettingsActivity.onVoidCallback((Void) obj);
                break;
            case 2:
                VideoDetailActivity.ignoreResult((Boolean) obj);
                break;
            case 3:
                VideoPlayActivity.dispatchCreateVoid((Void) obj);
                break;
            default:
                VideoPlayActivity.dispatchActivityResultVoid((Void) obj);
                break;
        }
    }
}

/*
 * Forwards each finished media scan's path and content Uri to MediaNotify.logScannedUri.
 */
package com.lanreto.ralvovel.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String str, Uri uri) {
        MediaNotify.logScannedUri(str, uri);
    }
}

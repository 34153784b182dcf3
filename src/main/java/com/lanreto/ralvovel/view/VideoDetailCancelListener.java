/*
 * Dialog cancel listener that passes its VideoDetailActivity and the cancelled dialog to
 * VideoDetailActivity.b0. It has no selector and no other state.
 */
package com.lanreto.ralvovel.view;

import android.content.DialogInterface;

public final class VideoDetailCancelListener implements DialogInterface.OnCancelListener {
    public final VideoDetailActivity activity;

    public VideoDetailCancelListener(VideoDetailActivity videoDetailActivity) {
        this.activity = videoDetailActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        VideoDetailActivity.b0(this.activity, dialog);
    }
}

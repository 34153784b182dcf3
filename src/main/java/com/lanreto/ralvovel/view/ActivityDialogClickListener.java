/*
 * Dialog button listener shared by four activities. The id decides which activity type the stored
 * activity is cast to and which type the stored value must have. It then forwards the dialog and
 * the pressed button index to that activity's handler.
 */
package com.lanreto.ralvovel.view;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.lanreto.ralvovel.api.resp.VideoResp;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which activity handles the dialog button.
    public final int id;
    public final AppCompatActivity activity;
    /**
     * Runtime type depends on id: VideoResp for 0, String for 1 and 2, Uri for any other id.
     */
    public final Object value;

    public ActivityDialogClickListener(AppCompatActivity activity, Object value, int id) {
        this.id = id;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // If the id does not match the real activity or value type, ClassCastException is raised
        // at click time, not at construction.
        switch (this.id) {
            case 0:
                AISummaryActivity.onVideoDialogClick((AISummaryActivity) this.activity, (VideoResp) this.value, dialogInterface, i);
                return;
            case 1:
                RecordActivity.onDetailConfirmed((RecordActivity) this.activity, (String) this.value, dialogInterface, i);
                return;
            case 2:
                ((SettingsActivity) this.activity).copyWechatNumber((String) this.value, dialogInterface, i);
                return;
            default:
                VideoDetailActivity.onUploadConfirmed((VideoDetailActivity) this.activity, (Uri) this.value, dialogInterface, i);
                return;
        }
    }
}

/*
 * Click listener for VideoDetailActivity whose three untyped slots change meaning by id. For id 0
 * they hold a VideoResp and two strings for a highlight card. Otherwise they hold an EditText, a
 * Button and a dialog for submitting feedback.
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanreto.ralvovel.api.resp.VideoResp;

public final class VideoDetailActionListener implements View.OnClickListener {
    // Selects which VideoDetailActivity handler this listener forwards to.
    public final int id;
    public final VideoDetailActivity activity;
    /**
     * Typed only at click time. The constructor accepts anything, so a wrong pairing with the id
     * surfaces as ClassCastException in onClick.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public VideoDetailActionListener(VideoDetailActivity activity, Object first, Object second, Object third, int id) {
        this.id = id;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                VideoDetailActivity.onHighlightCardClick(this.activity, (VideoResp) this.first, (String) this.second, (String) this.third, view);
                return;
            default:
                // Slot order matters here: second is the Button and third the dialog, while first
                // is cast to EditText in the call below.
                Button button = (Button) this.second;
                androidx.appcompat.app.l_2 dialog = (androidx.appcompat.app.l_2) this.third;
                VideoDetailActivity.onFeedbackSubmitClick(this.activity, (EditText) this.first, button, dialog, view);
                return;
        }
    }
}

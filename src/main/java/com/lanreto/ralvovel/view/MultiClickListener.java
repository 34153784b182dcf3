package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.TextView;

import com.lanreto.ralvovel.api.resp.OpsFeedbackResp;
import com.lanreto.ralvovel.api.resp.UserProfileResp;

/**
 * One click listener for many screens. The kind fixes the types of both target and extra: e.g.
 * kind 2 needs an AboutActivity and a String, and kind 3 a Camera2VideoActivity and a TextView.
 * Any kind above 6 goes, like kind 1, to the marker click handler, seekToMarkerPosition. A mismatch
 * throws ClassCastException on click, not at construction.
 */
public final class MultiClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public MultiClickListener(int i, Object obj, Object extraObj) {
        this.kind = i;
        this.target = obj;
        this.extra = extraObj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((RecordAdapter.HeaderViewHolder) this.target).onRetryUploadClick(view, (View) this.extra);
                return;
            case 1:
                ((VideoSlowMarkerActivity) this.target).seekToMarkerPosition((VideoSlowMarkerActivity.Marker) this.extra, view);
                return;
            case 2:
                AboutActivity about = (AboutActivity) this.target;
                about.checkForUpdates(latest -> about.checkLatestVersion((String) this.extra, latest));
                return;
            case 3:
                ((Camera2VideoActivity) this.target).onTextViewClick((TextView) this.extra, view);
                return;
            case 4:
                OpsFeedbackActivity.onCopyClick((OpsFeedbackActivity) this.target, (OpsFeedbackResp) this.extra, view);
                return;
            case 5:
                ((PersonalProfileActivity) this.target).onCompleteClick((UserProfileResp) this.extra, view);
                return;
            case 6:
                StatisticsActivity.onStatisticsClick((StatisticsActivity) this.target, (String) this.extra, view);
                return;
            default:
                ((VideoSlowMarkerActivity) this.target).seekToMarkerPosition((VideoSlowMarkerActivity.Marker) this.extra, view);
                return;
        }
    }
}

package com.lanreto.ralvovel.view;

import android.view.View;

/**
 * Shared click listener. The kind picks the handler, and the target must be that handler's type,
 * or the cast throws ClassCastException. Kind 2 finishes AgreementActivity. Any value above 4 goes
 * to VideoSegmentEditor2View.
 */
public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;

    public final Object target;

    public DispatchClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                RecordAdapter.HeaderViewHolder.openSettings(view, (View) obj);
                return;
            case 1:
                ((VideoDetailActivity) obj).analysisVideo(true);
                return;
            case 2:
                AgreementActivity.finishOnClick((AgreementActivity) obj, view);
                return;
            case 3:
                ((GuideActivity) obj).onCloseClicked(view);
                return;
            case 4:
                RoundSelectionBottomSheet.onCloseClick((RoundSelectionBottomSheet) obj, view);
                return;
            default:
                ((VideoSegmentEditor2View) obj).resetTime();
                return;
        }
    }
}

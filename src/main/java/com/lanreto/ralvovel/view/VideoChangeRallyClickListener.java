/*
 * Dispatches a view click to one of thirteen static VideoChangeRallyActivity handlers, picked by
 * an index fixed at construction; the activity and the clicked view are passed through unchanged.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class VideoChangeRallyClickListener implements View.OnClickListener {
    public final VideoChangeRallyActivity activity;
    public final int caseIndex;

    public VideoChangeRallyClickListener(VideoChangeRallyActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Each index maps to the handler with the same suffix; for example, caseIndex 7 calls
        // onViewClicked7.
        switch (caseIndex) {
            case 0: VideoChangeRallyActivity.onViewClicked0(activity, v); break;
            case 1: VideoChangeRallyActivity.onViewClicked1(activity, v); break;
            case 2: VideoChangeRallyActivity.onViewClicked2(activity, v); break;
            case 3: VideoChangeRallyActivity.onViewClicked3(activity, v); break;
            case 4: VideoChangeRallyActivity.onViewClicked4(activity, v); break;
            case 5: VideoChangeRallyActivity.onViewClicked5(activity, v); break;
            case 6: VideoChangeRallyActivity.onViewClicked6(activity, v); break;
            case 7: VideoChangeRallyActivity.onViewClicked7(activity, v); break;
            case 8: VideoChangeRallyActivity.onViewClicked8(activity, v); break;
            case 9: VideoChangeRallyActivity.onViewClicked9(activity, v); break;
            case 10: VideoChangeRallyActivity.onViewClicked10(activity, v); break;
            case 11: VideoChangeRallyActivity.onViewClicked11(activity, v); break;
            // Index 12 and every value outside 0 to 11, negatives included, reach onViewClicked12,
            // so an out-of-range index never throws.
            default: VideoChangeRallyActivity.onViewClicked12(activity, v); break;
        }
    }
}

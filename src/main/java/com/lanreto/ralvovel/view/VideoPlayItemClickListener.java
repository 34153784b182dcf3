/*
 * Export option click listener holding a VideoPlayActivity and a holder object. The id selects
 * exporting the current rally, the marked rallies or, for any other id, all rallies, each through
 * a static dispatch method.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class VideoPlayItemClickListener implements View.OnClickListener {
    // Selects which export action runs.
    public final int id;
    public final VideoPlayActivity activity;
    /**
     * Passed unchanged to the export handler along with the clicked view.
     */
    public final f4.i_2 holder;

    public VideoPlayItemClickListener(VideoPlayActivity activity, f4.i_2 holder, int id) {
        this.id = id;
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                VideoPlayActivity.dispatchExportCurrentRally(this.activity, this.holder, view);
                return;
            case 1:
                VideoPlayActivity.dispatchExportMarkedRallies(this.activity, this.holder, view);
                return;
            default:
                VideoPlayActivity.dispatchExportAllRallies(this.activity, this.holder, view);
                return;
        }
    }
}

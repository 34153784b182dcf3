/*
 * Carries a progress snapshot, a count plus current and total values, to a ProgressDialogHelper
 * through VideoDetailActivity's static progress methods. Id 0 shows download progress; any other
 * id shows upload progress.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

public final class ProgressDialogRunnable implements Runnable {
    // Selects which progress update runs.
    public final int id;
    public final ProgressDialogHelper helper;
    public final int count;
    /**
     * Captured when the runnable is built, so a later run shows the values from that moment, not
     * newer ones.
     */
    public final long current;
    public final long total;

    public ProgressDialogRunnable(ProgressDialogHelper helper, int count, long current, long total, int id) {
        this.id = id;
        this.helper = helper;
        this.count = count;
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                VideoDetailActivity.showDownloadProgress(this.helper, this.count, this.current, this.total);
                return;
            default:
                VideoDetailActivity.showUploadProgress(this.helper, this.count, this.current, this.total);
                return;
        }
    }
}

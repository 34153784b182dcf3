/*
 * Captures an AISummaryActivity and a list, then hands the list to one of three static list
 * handlers when the runnable runs, with the id picking the handler.
 */
package com.lanreto.ralvovel.view;

import java.util.List;

public final class AISummaryListRunnable implements Runnable {
    // Selects which AISummaryActivity handler receives the list.
    public final int id;
    public final AISummaryActivity activity;
    public final List list;

    public AISummaryListRunnable(AISummaryActivity activity, List list, int id) {
        this.id = id;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void run() {
        // Id 0 renders, id 1 refreshes, and any other id applies the list.
        switch (this.id) {
            case 0:
                AISummaryActivity.renderList(this.activity, this.list);
                return;
            case 1:
                AISummaryActivity.refreshList(this.activity, this.list);
                return;
            default:
                AISummaryActivity.applyList(this.activity, this.list);
                return;
        }
    }
}

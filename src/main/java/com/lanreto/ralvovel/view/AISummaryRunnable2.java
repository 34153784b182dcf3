/*
 * Runnable that carries an AISummaryActivity and a selector fixed at construction, and on run
 * hands the activity to one of its static helpers. Selectors 0 to 3 pick o, t, E and g.
 */
package com.lanreto.ralvovel.view;

public final class AISummaryRunnable2 implements Runnable {
    public final int selector;
    public final AISummaryActivity activity;

    public AISummaryRunnable2(AISummaryActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int selector = this.selector;
        AISummaryActivity activity = this.activity;
        // Each matched case returns, so D runs only when the selector is outside 0 to 3, negative
        // values included.
        switch (selector) {
            case 0: {
                AISummaryActivity.o(activity);
                return;
            }
            case 1: {
                AISummaryActivity.t(activity);
                return;
            }
            case 2: {
                AISummaryActivity.E(activity);
                return;
            }
            case 3: {
                AISummaryActivity.g(activity);
                return;
            }
        }
        AISummaryActivity.D(activity);
    }
}

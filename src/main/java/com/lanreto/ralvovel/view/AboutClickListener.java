/*
 * Routes clicks on the about screen to one of AboutActivity's static entry handlers, chosen by the
 * mode fixed at construction. Each handler receives the stored activity and the clicked view.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class AboutClickListener implements View.OnClickListener {
    public final AboutActivity activity;
    public final int mode;

    public AboutClickListener(AboutActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Modes 0 to 4 map to the first through fifth handlers. Any other value, including a
        // negative one, falls through to the sixth.
        switch (mode) {
            case 0:
                AboutActivity.onFirstEntryClick(activity, v);
                break;
            case 1:
                AboutActivity.onSecondEntryClick(activity, v);
                break;
            case 2:
                AboutActivity.onThirdEntryClick(activity, v);
                break;
            case 3:
                AboutActivity.onFourthEntryClick(activity, v);
                break;
            case 4:
                AboutActivity.onFifthEntryClick(activity, v);
                break;
            default:
                AboutActivity.onSixthEntryClick(activity, v);
                break;
        }
    }
}

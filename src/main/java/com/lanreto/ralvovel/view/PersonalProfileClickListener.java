/*
 * Routes clicks on five entries of the personal profile screen to five static handlers of that
 * activity, passing the activity and the view. The handler is picked by the index fixed at
 * construction.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class PersonalProfileClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final PersonalProfileActivity activity;

    public PersonalProfileClickListener(PersonalProfileActivity personalProfileActivity, int i) {
        this.switching_field = i;
        this.activity = personalProfileActivity;
    }

    @Override
    public final void onClick(View view) {
        // 0 to 3 are matched exactly; 4 and any other value, including negatives, go to the fifth
        // handler.
        switch (this.switching_field) {
            case 0:
                PersonalProfileActivity.onFirstItemClick(this.activity, view);
                return;
            case 1:
                PersonalProfileActivity.onSecondItemClick(this.activity, view);
                return;
            case 2:
                PersonalProfileActivity.onThirdItemClick(this.activity, view);
                return;
            case 3:
                PersonalProfileActivity.onFourthItemClick(this.activity, view);
                return;
            default:
                PersonalProfileActivity.onFifthItemClick(this.activity, view);
                return;
        }
    }
}

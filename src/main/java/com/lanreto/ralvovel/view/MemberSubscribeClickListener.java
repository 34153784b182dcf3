/*
 * Maps clicks on four controls of the member subscription screen onto four static handlers of that
 * activity, passing the activity and the view, with the handler picked by the index fixed at
 * construction.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class MemberSubscribeClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final MemberSubscribeActivity activity;

    public MemberSubscribeClickListener(MemberSubscribeActivity activity, int i) {
        this.switching_field = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0, 1 and 2 are matched exactly; 3 and every other value, including negatives, go to the
        // fourth handler.
        switch (this.switching_field) {
            case 0:
                MemberSubscribeActivity.onFirstButtonClick(this.activity, view);
                return;
            case 1:
                MemberSubscribeActivity.onSecondButtonClick(this.activity, view);
                return;
            case 2:
                MemberSubscribeActivity.onThirdButtonClick(this.activity, view);
                return;
            default:
                MemberSubscribeActivity.onFourthButtonClick(this.activity, view);
                return;
        }
    }
}

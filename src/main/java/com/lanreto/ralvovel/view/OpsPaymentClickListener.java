/*
 * Handles two controls on the ops payment screen. Index 0 closes the activity through finish(),
 * and any other index calls load() on the same activity.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class OpsPaymentClickListener implements View.OnClickListener {
    // selects which activity handler the click is dispatched to
    public final int switching_field;
    public final OpsPaymentActivity activity;

    public OpsPaymentClickListener(OpsPaymentActivity opsPaymentActivity, int i) {
        this.switching_field = i;
        this.activity = opsPaymentActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.switching_field) {
            case 0:
                this.activity.finish();
                return;
            default:
                this.activity.load();
                return;
        }
    }
}

/*
 * Routes a click to the activity by type: 0 calls onResendClicked, and any other value calls
 * onSubmitClicked, each with the stored argument and the clicked view.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class VerifyCodeClickListener implements View.OnClickListener {

    /**
     * Fixed at construction, it picks the handler on every click.
     */
    public final int type;
    public final VerifyCodeActivity activity;
    public final String argument;

    public VerifyCodeClickListener(VerifyCodeActivity activity, int type, String argument) {
        this.type = type;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                activity.onResendClicked(argument, view);
                break;
            default:
                activity.onSubmitClicked(argument, view);
                break;
        }
    }
}

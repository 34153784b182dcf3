/*
 * On click, opens one of two LoginActivity agreement pages through an instance method, passing the
 * clicked view: id 0 the service agreement, any other id the privacy agreement.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    // Selects which agreement is opened.
    public final int id;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                this.activity.openServiceAgreement(view);
                break;
            default:
                this.activity.openPrivacyAgreement(view);
                break;
        }
    }
}

/*
 * Routes a value to one of three SettingsActivity methods, chosen by the action code set at
 * construction. Codes 0 and 1 cast it to String, and any other code casts it to UserProfileResp. A
 * value of the wrong type throws ClassCastException.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.UserProfileResp;

import java.util.function.Consumer;

public final class SettingsConsumer implements Consumer {
    public final int action;
    public final SettingsActivity activity;

    public SettingsConsumer(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void accept(Object value) {
        switch (action) {
            case 0:
                activity.openXiaohongshuUserProfile((String) value);
                return;
            case 1:
                activity.showWechatQRCode((String) value);
                return;
            default:
                activity.onUserProfileLoaded((UserProfileResp) value);
        }
    }
}

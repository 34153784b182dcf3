/*
 * Routes a value to one of three HomeActivity handlers by id: a Boolean for loading records, a
 * UserProfileResp, or an update-check String.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.UserProfileResp;

import java.util.function.Consumer;

public final class HomeActivityResultConsumer implements Consumer {
    // Selects which HomeActivity handler receives the value.
    public final int id;
    public final HomeActivity activity;

    public HomeActivityResultConsumer(HomeActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.id) {
            case 0:
                // Unboxing here throws NullPointerException if a null Boolean is delivered.
                boolean booleanValue = (Boolean) obj;
                HomeActivity.loadRecordsFor(this.activity, booleanValue);
                return;
            case 1:
                HomeActivity.onUserProfileReceived(this.activity, (UserProfileResp) obj);
                return;
            default:
                // Every id other than 0 and 1 lands here.
                HomeActivity.onUpdateCheckReceived(this.activity, (String) obj);
                return;
        }
    }
}

/*
 * Click listener for the settings screen that forwards the clicked view to one SettingsActivity
 * action, chosen by the mode set at construction.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int mode;

    public SettingsClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Modes 0 to 6 each select one action: about, logout confirmation, profile, permissions,
        // group, resource fetch and member privilege. Any other value opens the order table.
        switch (mode) {
            case 0:
                activity.openAbout(v);
                break;
            case 1:
                activity.showLogoutConfirm(v);
                break;
            case 2:
                activity.openPersonalProfile(v);
                break;
            case 3:
                activity.openPermissionSettings(v);
                break;
            case 4:
                activity.openWechatGroup(v);
                break;
            case 5:
                activity.fetchXhsResource(v);
                break;
            case 6:
                activity.openMemberPrivilege(v);
                break;
            default:
                activity.openOrderTable(v);
                break;
        }
    }
}

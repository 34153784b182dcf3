package com.lanreto.ralvovel.view;

import android.view.MenuItem;

import com.lanreto.ralvovel.utils.SafeDialogFragment;

/**
 * Dialog buttons are routed by mode. Navigation item selection always goes to SettingsActivity,
 * regardless of mode.
 */
public final class SettingsDialogListener implements SafeDialogFragment.OnDialogButtonClickListener, com.google.android.material.navigation.j_2 {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton button) {
        // Only 0 and 2 have their own branch. Mode 1 and every other value go to the
        // permission-denied handler.
        switch (mode) {
            case 0:
                SettingsActivity.openAppSettings(activity, button);
                break;
            case 2:
                SettingsActivity.handleLogoutConfirm(activity, button);
                break;
            default:
                SettingsActivity.handlePermissionDeniedConfirm(activity, button);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return SettingsActivity.onNavigationItemSelected(activity, item);
    }
}

/*
 * Handles dialog buttons and bottom navigation selections for SettingsActivity. Dialog clicks are
 * routed by mode, while navigation selections ignore the mode and go straight to the activity.
 */
package com.lanreto.ralvovel.view;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class SettingsDialogListener implements SafeDialogFragment.OnDialogButtonClickListener, NavigationBarView.OnItemSelectedListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton button) {
        // Mode 0 opens app settings and mode 2 handles logout. Mode 1 and any other value go to
        // the permission-denied handler.
        switch (mode) {
            case 0:
                activity.openAppSettings(button);
                break;
            case 2:
                activity.handleLogoutConfirm(button);
                break;
            default:
                activity.handlePermissionDeniedConfirm(button);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return activity.onNavigationItemSelected(item);
    }
}

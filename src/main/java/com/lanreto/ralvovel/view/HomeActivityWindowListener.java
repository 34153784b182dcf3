/*
 * Implements two callback interfaces for HomeActivity. It forwards an insets request and a
 * navigation item selection to HomeActivity's static handlers and returns their results unchanged.
 */
package com.lanreto.ralvovel.view;

import android.view.MenuItem;
import android.view.View;

public final class HomeActivityWindowListener implements M1.C_2, com.google.android.material.navigation.j_2 {
    public final HomeActivity activity;

    public HomeActivityWindowListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public M1.Q0_2 onApplyWindowInsets(View view, M1.Q0_2 insets) {
        return HomeActivity.onApplyRootInsets(this.activity, view, insets);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The boolean is whatever HomeActivity returns for the item; no state is kept here.
        return HomeActivity.onNavigationItemSelected(this.activity, menuItem);
    }
}

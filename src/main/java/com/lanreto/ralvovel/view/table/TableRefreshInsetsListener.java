/*
 * Adapts one TableActivity to two callbacks: a pull-to-refresh reloads page 1 through
 * reloadFirstPage, and window insets go to onApplyInsets.
 */
package com.lanreto.ralvovel.view.table;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class TableRefreshInsetsListener implements SwipeRefreshLayout.OnRefreshListener, OnApplyWindowInsetsListener {




    @Override
    public final void onRefresh() {
        this.activity.reloadFirstPage();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View root, WindowInsetsCompat insets) {
        // The returned insets are the activity's result, which passes them on unchanged.
        return activity.onApplyInsets(root, insets);
    }


    public TableRefreshInsetsListener(TableActivity activity) {
        this.activity = activity;
    }


    private final TableActivity activity;
}

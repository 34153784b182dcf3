/*
 * Forwards two StatisticsActivity callbacks from one object: a swipe refresh calls loadData, and
 * each window insets pass goes to StatisticsActivity.onApplyWindowInsets, whose result is handed
 * back to the framework.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class StatisticsInsetsListener implements SwipeRefreshLayout.OnRefreshListener, OnApplyWindowInsetsListener {
    public final StatisticsActivity activity;

    public StatisticsInsetsListener(StatisticsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        StatisticsActivity.loadData(this.activity);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return StatisticsActivity.onApplyWindowInsets(this.activity, view, windowInsetsCompat);
    }
}

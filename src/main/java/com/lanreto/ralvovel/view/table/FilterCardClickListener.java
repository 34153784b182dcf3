/*
 * Routes a click to one of three handlers chosen by action: 0 clears and 1 applies filter values
 * on a TableActivity with the given FilterCardAdapter, and any other value passes target and
 * argument to ProgressDialogHelper.runProgressClick.
 */
package com.lanreto.ralvovel.view.table;

import android.view.View;

import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

public final class FilterCardClickListener implements View.OnClickListener {

    public FilterCardClickListener(int i, Object obj, Object obj1) {
        this.action = i;
        this.target = obj;
        this.argument = obj1;
    }

    public final int action;

    public final Object target;
    public final Object argument;

    @Override
    public final void onClick(View v) {
        // target and argument are cast only when the click arrives, so a constructor call whose
        // objects don't match the action fails at that point with ClassCastException.
        switch (this.action) {
            case 0:
                ((TableActivity) this.target).clearFilterValues((FilterCardAdapter) this.argument, v);
                break;
            case 1:
                ((TableActivity) this.target).applyFilterValues((FilterCardAdapter) this.argument, v);
                break;
            default:
                ProgressDialogHelper.runProgressClick(
                        (ProgressDialogHelper) this.target,
                        (Runnable) this.argument,
                        v
                );
                break;
        }
    }

}

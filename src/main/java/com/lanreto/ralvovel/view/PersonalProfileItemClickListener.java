/*
 * Routes list item clicks on the personal profile screen to one of two handlers. It passes the
 * activity, the holder captured at construction, and the four adapter arguments unchanged (adapter
 * view, row view, position and row id).
 */
package com.lanreto.ralvovel.view;

import android.view.View;
import android.widget.AdapterView;

import f4.i_2;

public final class PersonalProfileItemClickListener implements AdapterView.OnItemClickListener {
    // selects which activity handler the item click is dispatched to
    public final int switching_field;
    public final PersonalProfileActivity activity;
    public final i_2 holder;

    public PersonalProfileItemClickListener(PersonalProfileActivity personalProfileActivity, i_2 holder, int i) {
        this.switching_field = i;
        this.activity = personalProfileActivity;
        this.holder = holder;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // Index 0 goes to the first handler; every other value goes to the second.
        switch (this.switching_field) {
            case 0:
                PersonalProfileActivity.onFirstListItemClick(this.activity, this.holder, adapterView, view, i, j);
                return;
            default:
                PersonalProfileActivity.onSecondListItemClick(this.activity, this.holder, adapterView, view, i, j);
                return;
        }
    }
}

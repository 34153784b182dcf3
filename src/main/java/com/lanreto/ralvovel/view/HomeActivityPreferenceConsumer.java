/*
 * Accepts a String and forwards it to HomeActivity.onUpdateDialogInfoReceived, together with three
 * strings and a SharedPreferences captured at construction. The handler thus gets values fixed
 * when the consumer was made.
 */
package com.lanreto.ralvovel.view;

import android.content.SharedPreferences;

import java.util.function.Consumer;

public final class HomeActivityPreferenceConsumer implements Consumer {
    public final HomeActivity activity;
    public final String first;
    public final String second;
    public final String third;
    public final SharedPreferences preferences;

    public HomeActivityPreferenceConsumer(SharedPreferences preferences, HomeActivity activity, String first, String second, String third) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.preferences = preferences;
    }

    @Override
    public final void accept(Object obj) {
        // Any non-String value fails this cast with ClassCastException; null passes through.
        String str = (String) obj;
        HomeActivity.onUpdateDialogInfoReceived(this.activity, this.first, this.second, this.third, this.preferences, str);
    }
}

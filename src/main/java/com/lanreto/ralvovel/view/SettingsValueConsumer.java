/*
 * Consumer shared by AboutActivity and HomeActivity. It passes a captured key, a value and a third
 * object along with the accepted String. Kind 0 treats the activity as AboutActivity and prefs as
 * a String for handleSettingValue. Any other kind treats them as HomeActivity and
 * SharedPreferences for onPreferenceResult.
 */
package com.lanreto.ralvovel.view;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import java.util.function.Consumer;

public final class SettingsValueConsumer implements Consumer {
    public final int kind;
    public final AppCompatActivity activity;
    public final String key;
    public final String value;
    /**
     * Typed as Object because its meaning depends on kind: a String for kind 0, SharedPreferences
     * otherwise. A wrong pairing throws ClassCastException in accept.
     */
    public final Object prefs;

    public SettingsValueConsumer(AppCompatActivity appCompatActivity, String str, String valueStr, Object obj, int i) {
        this.kind = i;
        this.activity = appCompatActivity;
        this.key = str;
        this.value = valueStr;
        this.prefs = obj;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        AppCompatActivity appCompatActivity = this.activity;
        switch (i) {
            case 0:
                String str = (String) obj;
                AboutActivity.handleSettingValue((AboutActivity) appCompatActivity, this.key, this.value, (String) this.prefs, str);
                return;
            default:
                SharedPreferences sharedPreferences = (SharedPreferences) this.prefs;
                HomeActivity.onPreferenceResult(sharedPreferences, (HomeActivity) appCompatActivity, this.key, this.value, (String) obj);
                return;
        }
    }
}

/*
 * Adapts an AboutActivity callback to a Consumer that receives one String. It captures a string
 * and a second value at construction. Kind 0 loads the upgrade description, and any other kind
 * updates the version TextView.
 */
package com.lanreto.ralvovel.view;

import android.widget.TextView;

import java.util.function.Consumer;

public final class AboutActivityConsumer implements Consumer {
    public final int kind;
    public final AboutActivity activity;
    public final String text;
    public final Object value;

    public AboutActivityConsumer(AboutActivity aboutActivity, String str, Object obj, int i) {
        this.kind = i;
        this.activity = aboutActivity;
        this.text = str;
        this.value = obj;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        // The argument is cast before the switch, so a non-String value throws ClassCastException
        // for every kind.
        String str = (String) obj;
        switch (i) {
            case 0:
                this.activity.loadUpgradeDesc(this.text, (String) this.value, str);
                return;
            default:
                this.activity.updateVersionText(this.text, (TextView) this.value, str);
                return;
        }
    }
}

/*
 * Wraps an AboutActivity and a captured string as a Consumer of String. On accept, kind 0 sends
 * both strings to handleStringValue and any other kind sends them to handleOtherStringValue.
 */
package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

public final class AboutStringConsumer implements Consumer {
    public final int kind;
    public final AboutActivity activity;
    public final String text;

    public AboutStringConsumer(AboutActivity aboutActivity, String str, int i) {
        this.kind = i;
        this.activity = aboutActivity;
        this.text = str;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        // A non-String argument throws ClassCastException here, before either handler runs.
        String str = (String) obj;
        switch (i) {
            case 0:
                AboutActivity.handleStringValue(this.activity, this.text, str);
                return;
            default:
                AboutActivity.handleOtherStringValue(this.activity, this.text, str);
                return;
        }
    }
}

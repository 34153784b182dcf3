/*
 * Consumer bound to an ExportSettingsActivity that hands each accepted value to one of its static
 * helpers. Selector 0 casts the value to MemberResp for B, and every other selector passes the raw
 * object to p.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.MemberResp;

import java.util.function.Consumer;

public final class ExportSettingsConsumer implements Consumer {
    public final int selector;
    public final ExportSettingsActivity activity;

    public ExportSettingsConsumer(ExportSettingsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
        int selector = this.selector;
        ExportSettingsActivity activity = this.activity;
        switch (selector) {
            case 0: {
                ExportSettingsActivity.B(activity, (MemberResp) object);
                return;
            }
            default: {
                // No cast is made here, so a value of any type reaches p.
                ExportSettingsActivity.p(activity, object);
            }
        }
    }
}

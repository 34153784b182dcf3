/*
 * Wraps one of two static AISummarySettingActivity list handlers as a Consumer bound to an
 * activity and a summary item, with kind choosing the handler.
 */
package com.lanreto.ralvovel.view;

import java.util.List;
import java.util.function.Consumer;

public final class AISummaryListConsumer implements Consumer {
    public final int kind;
    public final AISummarySettingActivity activity;
    public final AISummarySettingActivity.VideoSummaryItem item;

    public AISummaryListConsumer(AISummarySettingActivity activity, AISummarySettingActivity.VideoSummaryItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void accept(Object value) {
        // Kind 0 calls the list handler and any other kind calls the update handler. In both cases
        // the raw value is cast to List, so a non-List argument throws ClassCastException.
        switch (this.kind) {
            case 0:
                AISummarySettingActivity.acceptSummaryItemList(this.activity, this.item, (List) value);
                return;
            default:
                AISummarySettingActivity.acceptSummaryItemListUpdate(this.activity, this.item, (List) value);
                return;
        }
    }
}

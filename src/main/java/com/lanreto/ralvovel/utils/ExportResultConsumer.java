/*
 * Takes a Boolean result and passes it to SegmentedVideoExportHelper.ignoreRallyFlag for type 0 or
 * to ignoreRallyResult for any other type. Only the type is stored.
 */
package com.lanreto.ralvovel.utils;

import java.util.function.Consumer;

public final class ExportResultConsumer implements Consumer {
    public final int type;

    public ExportResultConsumer(int i) {
        this.type = i;
    }

    @Override
    public final void accept(Object obj) {
        int type = this.type;
        // A non-Boolean argument throws ClassCastException here, before either helper runs.
        final Boolean bool = (Boolean) obj;
        switch (type) {
            case 0:
                SegmentedVideoExportHelper.ignoreRallyFlag(bool);
                return;
            default:
                SegmentedVideoExportHelper.ignoreRallyResult(bool);
                return;
        }
    }
}

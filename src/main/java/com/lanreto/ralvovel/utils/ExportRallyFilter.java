/*
 * Keeps a GameEventInfoResp when it belongs to the stored rally. Type 0 uses
 * SegmentedVideoExportHelper.isEventWithinRally for the check, and any other type uses
 * VideoExportHelper.isEventInRally; the predicate itself only picks the helper.
 */
package com.lanreto.ralvovel.utils;

import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;

import java.util.function.Predicate;

public final class ExportRallyFilter implements Predicate {
    public final int type;
    public final GameRallyResp rally;

    public ExportRallyFilter(int i, GameRallyResp gameRallyResp) {
        this.type = i;
        this.rally = gameRallyResp;
    }

    @Override
    public final boolean test(Object obj) {
        int type = this.type;
        GameRallyResp gameRallyResp = this.rally;
        // The cast throws ClassCastException if the filtered stream holds anything but
        // GameEventInfoResp.
        GameEventInfoResp gameEventInfoResp = (GameEventInfoResp) obj;
        switch (type) {
            case 0:
                return SegmentedVideoExportHelper.isEventWithinRally(gameRallyResp, gameEventInfoResp);
            default:
                return VideoExportHelper.isEventInRally(gameRallyResp, gameEventInfoResp);
        }
    }
}

/*
 * Stateless ToLongFunction that casts each argument to GameRallyResp and returns the long that
 * ExportSettingsActivity.t computes for it.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.GameRallyResp;

import java.util.function.ToLongFunction;

public final class RallyStartTimeFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object object) {
        return ExportSettingsActivity.t((GameRallyResp) object);
    }
}

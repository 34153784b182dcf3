/*
 * Tests an element against a stored int using one of two checks: index 0 checks game event info
 * and any other index checks a game rally. The constructor takes the compared value first and the
 * index second, so new GameEventPredicate(5, 1) calls matchesRally(5, element).
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;

import java.util.function.Predicate;

public final class GameEventPredicate implements Predicate {
    // selects which check is applied
    public final int switching_field;
    public final int value;

    public GameEventPredicate(int i, int i2) {
        this.switching_field = i2;
        this.value = i;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.switching_field) {
            case 0:
                return VideoSlowMarkerActivity.PlayUiTask.matchesEvent(this.value, (GameEventInfoResp) obj);
            default:
                return AISummarySettingActivity.matchesRally(this.value, (GameRallyResp) obj);
        }
    }
}

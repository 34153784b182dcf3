/*
 * Predicate whose selector chooses the test. The argument is cast to the type that the chosen
 * static helper expects, so each selector must be used on elements of that type. Selectors 0 to 2
 * test SummaryRallyResp through AISummaryActivity, and 3 to 6 test
 * AISummarySettingActivity.VideoSummaryItem. Selectors 7 and 8 test GameEventInfoResp through
 * ExportSettingsActivity, 9 tests GameRallyResp through VideoDetailActivity, and any other value
 * tests GameRallyResp through VideoPlayActivity.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.SummaryRallyResp;

import java.util.Objects;
import java.util.function.Predicate;

public final class ActivityPredicate implements Predicate {
    public final int selector;

    public ActivityPredicate(int selector) {
        this.selector = selector;
    }

    @Override
    public final boolean test(Object object) {
        int selector = this.selector;
        switch (selector) {
            case 0: {
                return AISummaryActivity.F((SummaryRallyResp) object);
            }
            case 1: {
                return AISummaryActivity.G((SummaryRallyResp) object);
            }
            case 2: {
                return AISummaryActivity.I((SummaryRallyResp) object);
            }
            case 3: {
                // Passes every item except null; the cast itself never fails on null.
                return Objects.nonNull((AISummarySettingActivity.VideoSummaryItem) object);
            }
            case 4: {
                return AISummarySettingActivity.w((AISummarySettingActivity.VideoSummaryItem) object);
            }
            case 5: {
                return AISummarySettingActivity.K((AISummarySettingActivity.VideoSummaryItem) object);
            }
            case 6: {
                return AISummarySettingActivity.E((AISummarySettingActivity.VideoSummaryItem) object);
            }
            case 7: {
                return ExportSettingsActivity.j((GameEventInfoResp) object);
            }
            case 8: {
                return ExportSettingsActivity.k((GameEventInfoResp) object);
            }
            case 9: {
                return VideoDetailActivity.q((GameRallyResp) object);
            }
        }
        // Default for every selector outside 0 to 9, negative values included.
        return VideoPlayActivity.F((GameRallyResp) object);
    }
}

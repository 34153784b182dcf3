/*
 * Applies one of six filter checks using a fixed filter string. Indexes 0 to 3 test AI summary
 * items through the settings activity's four matchers, and 4 or any other value tests game event
 * info through the export settings matchers. The element type must match the index, because test
 * casts the element before calling the matcher.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.GameEventInfoResp;

import java.util.function.Predicate;

public final class VideoSummaryPredicate implements Predicate {
    // selects which filter is applied
    public final int switching_field;
    public final String filter;

    public VideoSummaryPredicate(String str, int i) {
        this.switching_field = i;
        this.filter = str;
    }

    @Override
    public final boolean test(Object obj) {
        // For example, index 2 calls matchesThirdFilter(filter, item), while 5, 6 and -1 all reach
        // matchesSecondEventFilter.
        switch (this.switching_field) {
            case 0:
                return AISummarySettingActivity.matchesFirstFilter(this.filter, (AISummarySettingActivity.VideoSummaryItem) obj);
            case 1:
                return AISummarySettingActivity.matchesSecondFilter(this.filter, (AISummarySettingActivity.VideoSummaryItem) obj);
            case 2:
                return AISummarySettingActivity.matchesThirdFilter(this.filter, (AISummarySettingActivity.VideoSummaryItem) obj);
            case 3:
                return AISummarySettingActivity.matchesFourthFilter(this.filter, (AISummarySettingActivity.VideoSummaryItem) obj);
            case 4:
                return ExportSettingsActivity.matchesFirstEventFilter(this.filter, (GameEventInfoResp) obj);
            default:
                return ExportSettingsActivity.matchesSecondEventFilter(this.filter, (GameEventInfoResp) obj);
        }
    }
}

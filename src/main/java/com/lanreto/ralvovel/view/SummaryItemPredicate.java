/*
 * Predicate whose test depends on id. Id 0 checks whether a GameEventInfoResp matches a captured
 * SummaryRallyResp. Any other id asks a captured AISummarySettingActivity whether a
 * VideoSummaryItem counts as new.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.SummaryRallyResp;

import java.util.function.Predicate;

public final class SummaryItemPredicate implements Predicate {
    // Selects which match test runs.
    public final int id;
    /**
     * Its type must follow the id, since both test branches cast it.
     */
    public final Object target;

    public SummaryItemPredicate(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.id) {
            case 0:
                return AISummaryActivity.matchesRally((SummaryRallyResp) this.target, (GameEventInfoResp) obj);
            default:
                return ((AISummarySettingActivity) this.target).isInitVideoNew((AISummarySettingActivity.VideoSummaryItem) obj);
        }
    }
}

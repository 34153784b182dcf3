/*
 * Function whose selector, fixed at construction, decides which static mapper gets the argument
 * and what type it is cast to. Selectors 0 and 1 take an AISummaryActivity.VideoSegmentInfo, 2 and
 * 3 take a GameRallyResp, and 4 takes an AISummarySettingActivity.VideoSummaryItem.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.GameRallyResp;

import java.util.function.Function;

public final class ActivityMappingFunction implements Function {
    public final int selector;

    public ActivityMappingFunction(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object apply(Object object) {
        int selector = this.selector;
        switch (selector) {
            case 0: {
                return AISummaryActivity.q((AISummaryActivity.VideoSegmentInfo) object);
            }
            case 1: {
                return AISummaryActivity.H((AISummaryActivity.VideoSegmentInfo) object);
            }
            case 2: {
                return VideoPlayActivity$1.j((GameRallyResp) object);
            }
            case 3: {
                return VideoPlayActivity$8.b((GameRallyResp) object);
            }
            case 4: {
                return AISummarySettingActivity.j((AISummarySettingActivity.VideoSummaryItem) object);
            }
        }
        // Reached for every selector other than 0 to 4. The argument must then be a GameRallyResp,
        // or the cast throws ClassCastException.
        return VideoChangeRallyActivity.o((GameRallyResp) object);
    }
}

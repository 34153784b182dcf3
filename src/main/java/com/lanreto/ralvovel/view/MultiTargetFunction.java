/*
 * Provides one Function class for four mappings: three on the AI summary settings activity and one
 * that formats recommend details. Whatever the chosen handler returns is returned unchanged. The
 * target's type changes with the index: indexes 0 to 2 need the activity, while any other index
 * needs a SimpleDateFormat.
 */
package com.lanreto.ralvovel.view;

import android.net.Uri;

import com.lanreto.ralvovel.api.resp.SummaryRallyResp;
import com.lanreto.ralvovel.api.resp.UserRecommendDetailResp;

import java.text.SimpleDateFormat;
import java.util.function.Function;

public final class MultiTargetFunction implements Function {
    // selects which mapping is applied
    public final int switching_field;
    public final Object target;

    public MultiTargetFunction(Object obj, int i) {
        this.switching_field = i;
        this.target = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // The input type follows the index: a Uri for 0, a summary rally for 1, a summary item for
        // 2, and a recommend detail otherwise.
        switch (this.switching_field) {
            case 0:
                return AISummarySettingActivity.resolveSelectedUri((AISummarySettingActivity) this.target, (Uri) obj);
            case 1:
                return AISummarySettingActivity.mapSummaryRally((AISummarySettingActivity) this.target, (SummaryRallyResp) obj);
            case 2:
                return AISummarySettingActivity.buildSummaryItem((AISummarySettingActivity) this.target, (AISummarySettingActivity.VideoSummaryItem) obj);
            default:
                return RecommendTableActivity.formatDetail((SimpleDateFormat) this.target, (UserRecommendDetailResp) obj);
        }
    }
}

package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.view.View;

/**
 * Shares one insets listener across nine activities. The id must match the activity's class or the
 * cast throws ClassCastException when insets arrive, not at construction.
 */
public final class ApplyInsetsListener implements M1.C_2 {
    // Selects which activity applies the insets.
    public final int id;
    public final Activity activity;
    public final View contentView;

    public ApplyInsetsListener(Activity activity, int id, View contentView) {
        this.id = id;
        this.activity = activity;
        this.contentView = contentView;
    }

    @Override
    public final M1.Q0_2 onApplyWindowInsets(View view, M1.Q0_2 insets) {
        switch (this.id) {
            case 0:
                return AISummaryActivity.applyWindowInsets((AISummaryActivity) this.activity, this.contentView, view, insets);
            case 1:
                return AISummaryExportActivity.applyWindowInsets((AISummaryExportActivity) this.activity, this.contentView, view, insets);
            case 2:
                return AISummarySettingActivity.applyWindowInsets((AISummarySettingActivity) this.activity, this.contentView, view, insets);
            case 3:
                return ExportSettingsActivity.onApplyWindowInsets((ExportSettingsActivity) this.activity, this.contentView, view, insets);
            case 4:
                return GuideActivity.handleWindowInsets((GuideActivity) this.activity, this.contentView, view, insets);
            case 5:
                return OpsFeedbackActivity.applyWindowInsets((OpsFeedbackActivity) this.activity, this.contentView, view, insets);
            case 6:
                return OpsPaymentActivity.applyInsetsFrom((OpsPaymentActivity) this.activity, this.contentView, view, insets);
            case 7:
                return RecordActivity.onApplyWindowInsets((RecordActivity) this.activity, this.contentView, view, insets);
            // Every id from 8 up assumes a SettingsActivity, so a new activity needs its own case
            // before this default.
            default:
                return SettingsActivity.applyWindowInsets((SettingsActivity) this.activity, this.contentView, view, insets);
        }
    }
}

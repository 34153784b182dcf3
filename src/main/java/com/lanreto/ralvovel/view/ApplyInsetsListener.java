/*
 * Window-insets listener shared by nine activities. The id decides which type the stored Activity
 * is cast to and which of its insets handlers runs. All cases but id 7 return whatever the handler
 * returns, so the activity controls what insets go back to the framework.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.lanreto.ralvovel.R;

public final class ApplyInsetsListener implements OnApplyWindowInsetsListener {
    // Selects which activity applies the insets.
    public final int id;
    public final Activity activity;
    /**
     * Used by ids 0, 2, 4, 5, 6, 7 and the default. Ids 1 and 3 use only the view given by the
     * callback.
     */
    public final View contentView;

    public ApplyInsetsListener(Activity activity, int id, View contentView) {
        this.id = id;
        this.activity = activity;
        this.contentView = contentView;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.id) {
            case 0:
                return AISummaryActivity.applyWindowInsets((AISummaryActivity) this.activity, this.contentView, view, insets);
            case 1:
                return ((AISummaryExportActivity) this.activity).applyWindowInsets(view, insets);
            case 2:
                return ((AISummarySettingActivity) this.activity).applyRootInsets(this.contentView, insets);
            case 3:
                return ((ExportSettingsActivity) this.activity).onApplyWindowInsets(view, insets);
            case 4:
                // The button container is looked up on every dispatch, so it must exist in the
                // GuideActivity layout; otherwise findViewById returns null.
                return ((GuideActivity) this.activity).handleWindowInsets(this.contentView, this.activity.findViewById(R.id.buttonContainer), insets);
            case 5:
                return OpsFeedbackActivity.onApplyWindowInsets((OpsFeedbackActivity) this.activity, this.contentView, view, insets);
            case 6:
                return ((OpsPaymentActivity) this.activity).applyInsetsFrom(this.contentView, view, insets);
            case 7:
                ((RecordActivity) this.activity).applyTopMargin(this.contentView, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top);
                return insets;
            default:
                return ((SettingsActivity) this.activity).applyWindowInsets(this.contentView, view, insets);
        }
    }
}

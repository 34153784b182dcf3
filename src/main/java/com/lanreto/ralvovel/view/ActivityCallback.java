/*
 * Shares one callback class across several activities for window insets, pull-to-refresh and a
 * dialog button, with the integer mode choosing which activity method handles each event. The
 * stored activity is cast to the type the mode expects, so a mode must be paired with the matching
 * activity or the cast throws ClassCastException. Each callback reads the mode on its own terms,
 * so one value can route insets to one activity and refresh to another.
 */
package com.lanreto.ralvovel.view;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

public final class ActivityCallback implements OnApplyWindowInsetsListener, SwipeRefreshLayout.OnRefreshListener, SafeDialogFragment.OnDialogButtonClickListener {
    public final int mode;
    public final AppCompatActivity activity;

    public ActivityCallback(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Ignores the mode and forwards the dialog button to PersonalProfileActivity's camera
     * permission handler, so this path works only when the stored activity is of that type.
     */
    @Override
    public void onButtonClick(SafeDialogFragment.DialogButton button) {
        ((PersonalProfileActivity) this.activity).onCameraPermissionResult(button);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        WindowInsetsCompat result;
        switch (mode) {
            case 0:
                result = AgreementActivity.applyRootInsets((AgreementActivity) activity, view, windowInsetsCompat);
                break;
            case 1:
                result = ((Camera2VideoActivity) activity).handleWindowInsets(view, windowInsetsCompat);
                break;
            case 2:
                // This mode looks up the toolbar and the bottom button container itself rather
                // than using the view that received the insets.
                result = ((HighlightExportActivity) activity).handleWindowInsets(activity.findViewById(R.id.toolbar), activity.findViewById(R.id.bottom_buttons_container), windowInsetsCompat);
                break;
            case 3:
                result = ((HighlightPreviewActivity) activity).onApplyWindowInsets(view, windowInsetsCompat);
                break;
            case 4:
                result = ((HighlightShareActivity) activity).onApplyWindowInsets(view, windowInsetsCompat);
                break;
            case 5:
            // Modes 5, 6 and 8 share the default branch, so any unlisted value is also treated as
            // a VideoSlowMarkerActivity.
            case 6:
            case 8:
            default:
                result = ((VideoSlowMarkerActivity) activity).applyInsetsMargins(view, windowInsetsCompat);
                break;
            case 7:
                result = PermissionSettingsActivity.applyWindowInsets((PermissionSettingsActivity) activity, view, windowInsetsCompat);
                break;
            case 9:
                result = ((VideoChangeRallyActivity) activity).applyWindowInsets(view, windowInsetsCompat);
                break;
        }
        return result;
    }

    @Override
    public void onRefresh() {
        // Mode 5 refreshes OpsFeedbackActivity, and every other mode reloads OpsPaymentActivity.
        switch (mode) {
            case 5:
                OpsFeedbackActivity.refresh((OpsFeedbackActivity) activity);
                break;
            default:
                ((OpsPaymentActivity) activity).load();
                break;
        }
    }
}

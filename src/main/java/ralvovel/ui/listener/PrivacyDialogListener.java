/*
 * Dialog button handler for the privacy prompt, with kind choosing the outcome: 0 finishes the
 * activity, 1 records consent, hides the rejection panel, initializes the SDK and requests startup
 * ads, and any other kind records rejection and shows the panel. Both preference writes go to the
 * shared preferences held by the app helper singleton and use apply, which writes to disk
 * asynchronously.
 */
package ralvovel.ui.listener;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.lanreto.ralvovel.MainActivity;
import com.lanreto.ralvovel.utils.AdsApiUtil;
import com.lanreto.ralvovel.utils.DouyinSdkInit;

import app.session.AppHelper;

public final class PrivacyDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public PrivacyDialogListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {

        MainActivity activity = this.activity;

        switch (this.kind) {

            case 0: {

                activity.finish();

                break;
            }
            case 1:
                // getClass acts as a null check, so a null activity throws before any preference
                // changes.
                activity.getClass();

                SharedPreferences.Editor editor = ((SharedPreferences) AppHelper.getInstance().target).edit();
                editor.putBoolean("agree_privacy", true);
                // Consent also resets the rejection flag that an earlier refusal may have set.
                editor.putBoolean("privacy_rejected", false);
                editor.apply();

                if (activity.privacyRejectedPanel != null) {
                    activity.privacyRejectedPanel.setVisibility(View.GONE);
                }

                // SDK setup and the startup ad request run only after consent is recorded, and the
                // ads go to the activity through the kind 0 list consumer.
                DouyinSdkInit.init(activity, true);
                AdsApiUtil.getAds("STARTUP", new ListResultConsumer(activity, 0));

                break;

            default:

                activity.getClass();
                SharedPreferences.Editor editor2 = ((SharedPreferences) AppHelper.getInstance().target).edit();
                editor2.putBoolean("privacy_rejected", true);
                editor2.apply();
                // Showing the panel also requires the activity to be alive, a check the consent
                // branch does not make when hiding it.
                if (MainActivity.isActivityAlive(activity) && activity.privacyRejectedPanel != null) {
                    activity.privacyRejectedPanel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}

/*
 * One listener class serves several main-screen controls, with action choosing the behavior: 0
 * opens the agreement screen on its privacy page, 1 finishes every activity in the task's
 * affinity, and any other value acts only once the ad is dismissed, cancelling the queued skip
 * countdown and then requesting the user profile.
 */
package ralvovel.ui.listener;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.lanreto.ralvovel.MainActivity;
import com.lanreto.ralvovel.view.AgreementActivity;

import app.session.UserCache;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {

        MainActivity activity = this.activity;

        switch (this.action) {

            case 0:
                // Set before the agreement screen starts, so it is already true when control
                // returns to the activity.
                activity.pendingConsentAfterPolicy = true;

                Intent intent = new Intent(activity, AgreementActivity.class);

                intent.putExtra("type", "privacy");
                activity.startActivity(intent);


                break;

            case 1:
                activity.finishAffinity();
                break;

            default:

                if (activity.adDismissed) {

                    Handler handler = activity.mainHandler;
                    Runnable runnable = activity.skipCountdown;
                    handler.removeCallbacks(runnable);

                    // The activity is both target and context of the kind 0 consumer, which posts
                    // the profile result back onto its UI thread.
                    UserCache.fetchUserProfile(new ModelLoadConsumer(activity, activity, 0), activity);

                }
        }
    }
}

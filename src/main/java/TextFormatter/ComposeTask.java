package TextFormatter;

import android.app.Activity;
import android.content.Intent;

import com.lanreto.ralvovel.MainActivity;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.view.HomeActivity;

/**
 * Runs on the UI thread once the start-up profile check answers (kind 9): a profile opens Home and
 * closes the launch screen; null means the check has already sent the user to Login.
 */
public class ComposeTask implements Runnable {
    private final MainActivity target;
    private final Activity activity;
    private final UserProfileResp profile;
    public final int kind;

    public ComposeTask(MainActivity target, Activity activity, UserProfileResp profile, int kind) {
        this.target = target;
        this.activity = activity;
        this.profile = profile;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (profile == null) {
            return;
        }
        activity.startActivity(new Intent(activity, HomeActivity.class));
        target.finish();
    }
}

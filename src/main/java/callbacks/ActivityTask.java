package callbacks;

import android.app.Activity;

import app.session.UserCache;

import ralvovel.ui.listener.ModelLoadConsumer;

/**
 * Start-up follow-up (kind 29): checks the signed-in profile, which leads to Home or to Login.
 */
public class ActivityTask implements Runnable {
    public final int kind;
    private final Object target;
    private final Activity activity;

    public ActivityTask(int kind, Object target, Activity activity) {
        this.kind = kind;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public void run() {
        UserCache.fetchUserProfile(new ModelLoadConsumer(target, activity, 0), activity);
    }
}

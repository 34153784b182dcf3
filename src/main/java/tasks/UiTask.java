package tasks;

import android.content.Intent;

import app.session.UserCache;

import com.lanreto.ralvovel.MainActivity;
import com.lanreto.ralvovel.view.LoginActivity;

/**
 * Posted to the live MainActivity when the server answers 403 (kind 2): forgets the cached user
 * and starts Login in a new task.
 */
public class UiTask implements Runnable {
    public final int kind;

    public UiTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = MainActivity.instance;
        if (!MainActivity.isActivityAlive(activity)) {
            return;
        }
        UserCache.cachedUser = null;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}

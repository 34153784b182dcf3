package countdown;

import callbacks.ActivityTask;

import com.lanreto.ralvovel.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start-up ad's one-second tick. It counts the shared counter down, lets the skip text act once
 * skipAfter seconds have passed, and hands on to the profile check when the counter reaches 0.
 */
public class CountdownRunnable implements Runnable {
    private final MainActivity activity;
    private final AtomicInteger remaining;
    private final int initial;
    private final int skipAfter;
    public final int kind;

    public CountdownRunnable(MainActivity activity, AtomicInteger remaining, int skipAfter, int kind) {
        this.activity = activity;
        this.remaining = remaining;
        this.initial = remaining.get();
        this.skipAfter = skipAfter;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!MainActivity.isActivityAlive(activity)) {
            return;
        }
        int left = remaining.get();
        if (initial - left >= skipAfter) {
            activity.adDismissed = true;
            activity.skipText.setText("跳过 " + left + "s");
        } else {
            activity.skipText.setText("剩余 " + left + "s");
        }
        if (left <= 0) {
            new ActivityTask(29, activity, activity).run();
        } else {
            remaining.decrementAndGet();
            activity.mainHandler.postDelayed(this, 1000);
        }
    }
}

/*
 * Records the most recently created or resumed activity in CrashHandler's activityRef as
 * activities move through their lifecycle; every other callback does nothing.
 */
package listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.callbacks2.CrashHandler;

import java.lang.ref.WeakReference;

/**
 * Keeps CrashHandler's current activity, which its crash report names as the current page.
 */
public class ApplyInsetsListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A WeakReference lets the crash handler point at the activity without keeping it from
        // being garbage-collected once it is gone.
        CrashHandler.getInstance().activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume overwrites the reference too, so coming back to an earlier activity makes it
        // current again.
        CrashHandler.getInstance().activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

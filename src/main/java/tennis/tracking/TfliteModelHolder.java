/*
 * Shares a TFLite interpreter and device name between callers, and posts toasts from any thread.
 */
package tennis.tracking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class TfliteModelHolder {
    public org.tensorflow.lite.Interpreter interpreter;
    public String deviceName;

    /**
     * Posts to the main looper so worker threads can toast, and prefers the application context.
     */
    public static void showToast(Context context, String message) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        Context finalAppContext = appContext;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(finalAppContext, message, Toast.LENGTH_SHORT).show());
    }
}

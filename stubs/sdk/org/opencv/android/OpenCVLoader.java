// Stand-in for OpenCV Android's org.opencv.android.OpenCVLoader (the OpenCV 4.x Android SDK): on this JVM host
// the org.opencv classes and their natives come from the served org.openpnp:opencv 4.9.0-0. initDebug() loads
// those natives (nu.pattern.OpenCV.loadLocally()) and answers whether they loaded, as the real one answers for
// the app's bundled libopencv_java4.so. Only the member the app calls.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (loaded) {
            return true;
        }
        try {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        } catch (Throwable t) {
            Log.e(TAG, "OpenCV native library failed to load", t);
        }
        return loaded;
    }
}

/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config (com.arthenica:mobile-ffmpeg-min, served by no
 * registry). Only the member the app calls: printLastCommandOutput, which writes what the last FFmpeg.execute run
 * reported to the Android log, as the library does.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {

    static final String TAG = "mobile-ffmpeg";

    /** What the last FFmpeg.execute call reported. */
    static volatile String lastCommandOutput = "";

    /**
     * Prints the output of the last executed command to logcat with the given priority, in pieces of at most 4000
     * characters (logcat's line limit).
     */
    public static void printLastCommandOutput(int logPriority) {
        String output = lastCommandOutput;
        final int max = 4000;
        for (int start = 0; start < output.length(); start += max) {
            Log.println(logPriority, TAG, output.substring(start, Math.min(output.length(), start + max)));
        }
    }
}

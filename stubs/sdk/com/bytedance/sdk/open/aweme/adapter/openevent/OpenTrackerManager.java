// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the event tracker state (no events are sent).
package com.bytedance.sdk.open.aweme.adapter.openevent;

import android.content.Context;

public final class OpenTrackerManager {
    private static volatile OpenTrackerIniConfig config;
    private static volatile boolean started;

    private OpenTrackerManager() {}

    public static void init(Context context, OpenTrackerIniConfig cfg) {
        config = cfg;
        if (cfg != null && cfg.autoStart) started = true;
    }

    /** Starts only after init. */
    public static void start() {
        if (config != null) started = true;
    }

    public static boolean isStarted() {
        return started;
    }
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the event tracker, which
// sends no events here, so starting it changes nothing.
package com.bytedance.sdk.open.aweme.adapter.openevent;

import android.content.Context;

public final class OpenTrackerManager {
    private OpenTrackerManager() {}

    public static void init(Context context, OpenTrackerIniConfig cfg) {
    }

    public static void start() {
    }
}

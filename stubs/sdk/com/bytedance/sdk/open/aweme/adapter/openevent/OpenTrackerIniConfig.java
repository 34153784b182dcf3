// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the tracker configuration
// (the stand-in tracker sends no events, so it reads none of it).
package com.bytedance.sdk.open.aweme.adapter.openevent;

public class OpenTrackerIniConfig {
    private OpenTrackerIniConfig() {
    }

    public static class Builder {
        public Builder autoStart(boolean autoStart) {
            return this;
        }

        public OpenTrackerIniConfig build() {
            return new OpenTrackerIniConfig();
        }
    }
}

// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the tracker configuration.
package com.bytedance.sdk.open.aweme.adapter.openevent;

public class OpenTrackerIniConfig {
    public final boolean autoStart;

    private OpenTrackerIniConfig(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public static class Builder {
        private boolean autoStart;

        public Builder autoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public OpenTrackerIniConfig build() {
            return new OpenTrackerIniConfig(autoStart);
        }
    }
}

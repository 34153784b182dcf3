package app.io;

import app.watchdog.Watchdog;

public final class CancelBridge extends Watchdog {

    public final CancellableCall target;

    public CancelBridge(CancellableCall call) {
        this.target = call;
    }

    @Override
    public final void onTimeout() {
        target.cancel();
    }

}

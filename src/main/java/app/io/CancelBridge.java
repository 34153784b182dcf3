/*
 * okio timeout that cancels the wrapped OkHttp call when its deadline passes.
 */
package app.io;

import okio.AsyncTimeout;

public final class CancelBridge extends AsyncTimeout {

    public final okhttp3.Call target;

    public CancelBridge(okhttp3.Call call) {
        this.target = call;
    }

    @Override
    protected void timedOut() {
        target.cancel();
    }

}

/*
 * Forwards a String on the captured VideoDetailActivity$5$1 instance. Id 0 reports success through
 * handleUploadSucceed; any other id reports progress through handleUploadProgress.
 */
package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

public final class VideoDetailStringConsumer implements Consumer {
    // Selects which upload callback runs.
    public final int id;
    public final VideoDetailActivity$5$1 callback;

    public VideoDetailStringConsumer(VideoDetailActivity$5$1 callback, int id) {
        this.id = id;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.id) {
            case 0:
                this.callback.handleUploadSucceed((String) obj);
                return;
            default:
                this.callback.handleUploadProgress((String) obj);
                return;
        }
    }
}

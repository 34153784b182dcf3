package com.lanreto.ralvovel.view;

import java.util.function.Consumer;

/**
 * Routes a String to the upload callback. Id 0 means success and any other id means progress.
 */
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
                VideoDetailActivity$5$1.runUploadSucceed(this.callback, (String) obj);
                return;
            default:
                VideoDetailActivity$5$1.runUploadProgress(this.callback, (String) obj);
                return;
        }
    }
}
